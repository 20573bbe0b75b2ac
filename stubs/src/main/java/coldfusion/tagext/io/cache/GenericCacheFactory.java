/* Stand-in for the ColdFusion server: gives the server's default cache engine, an in-memory cache here. */
package coldfusion.tagext.io.cache;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GenericCacheFactory {

    private static final GenericCache DEFAULT_CACHE = new MemoryCache();

    public static GenericCache getCache() {
        return DEFAULT_CACHE;
    }

    /** A cache engine kept in memory: regions (case-insensitive names) of entries expiring by time to live/idle. */
    public static final class MemoryCache implements GenericCache {

        private final Map<String, Map<String, Entry>> regions = new ConcurrentHashMap<>();

        public Object get(CacheTO cacheTO, boolean flag) {
            Map<String, Entry> entries = region(cacheTO.getRegion());
            Entry entry = entries.get(cacheTO.getId());
            long now = System.currentTimeMillis();
            if (entry == null || entry.expired(now)) {
                if (entry != null) {
                    entries.remove(cacheTO.getId(), entry);
                }
                return null;
            }
            entry.lastAccess = now;
            return entry.value;
        }

        public void put(CacheTO cacheTO, boolean flag) {
            region(cacheTO.getRegion()).put(cacheTO.getId(), new Entry(cacheTO));
        }

        public Object remove(CacheTO cacheTO) {
            Entry entry = region(cacheTO.getRegion()).remove(cacheTO.getId());
            return entry == null || entry.expired(System.currentTimeMillis()) ? null : entry.value;
        }

        public boolean cacheExists(String region) {
            return regions.containsKey(region.toLowerCase(Locale.ROOT));
        }

        public void createCache(String region, String cacheType, Object properties, Object options) {
            regions.putIfAbsent(region.toLowerCase(Locale.ROOT), new ConcurrentHashMap<>());
        }

        private Map<String, Entry> region(String region) {
            Map<String, Entry> entries = regions.get(region.toLowerCase(Locale.ROOT));
            if (entries == null) {
                throw new IllegalStateException("Cache region " + region + " does not exist");
            }
            return entries;
        }

        private static final class Entry {
            final Object value;
            final long created = System.currentTimeMillis();
            final long timeToLiveMillis;
            final long timeToIdleMillis;
            volatile long lastAccess = created;

            Entry(CacheTO cacheTO) {
                this.value = cacheTO.getValue();
                this.timeToLiveMillis = cacheTO.getTimeToLive() * 1000;
                this.timeToIdleMillis = cacheTO.getTimeToIdle() * 1000;
            }

            boolean expired(long now) {
                return timeToLiveMillis > 0 && now - created > timeToLiveMillis
                        || timeToIdleMillis > 0 && now - lastAccess > timeToIdleMillis;
            }
        }
    }
}
