/* Stand-in for the ColdFusion server: a cache engine holding named regions of entries. */
package coldfusion.tagext.io.cache;

public interface GenericCache {

    /** The entry's value, or null when absent or expired. */
    Object get(CacheTO cacheTO, boolean flag);

    void put(CacheTO cacheTO, boolean flag);

    /** Removes the entry; gives its value, or null. */
    Object remove(CacheTO cacheTO);

    boolean cacheExists(String region);

    void createCache(String region, String cacheType, Object properties, Object options);
}
