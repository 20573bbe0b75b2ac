/* Stand-in for the ColdFusion server: one cache operation (entry id, value, expiry, region). */
package coldfusion.tagext.io.cache;

public class CacheTO {

    private final String id;
    private final Object value;
    private final long timeToLive;
    private final long timeToIdle;
    private final String region;

    /**
     * timeToLive and timeToIdle in seconds, 0 or less for none; application name, cache type and the last two
     * arguments are not used here (regions are server-wide).
     */
    public CacheTO(String applicationName, String cacheType, String id, Object value, long timeToLive, long timeToIdle,
            String region, boolean flag, Object extra) {
        this.id = id;
        this.value = value;
        this.timeToLive = timeToLive;
        this.timeToIdle = timeToIdle;
        this.region = region;
    }

    public String getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    public long getTimeToIdle() {
        return timeToIdle;
    }

    public String getRegion() {
        return region;
    }
}
