/* Stand-in for the ColdFusion server: caching service giving the server's cache engines. */
package coldfusion.osgi.services;

import coldfusion.tagext.io.cache.GenericCache;

public interface CachingService {

    /** The cache of an engine: 0 Ehcache, 2 Redis, 3 Memcached. */
    GenericCache getServerCachingEngineImpl(int engine);
}
