// Stand-in for the host cache factory: one in-process shared cache per region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /**
     * Every call with the same region gives the same cache, so all callers in the JVM share its
     * entries. The flag of the host (how the cache is set up there) changes nothing here.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, boolean flag) {
        return regions.computeIfAbsent(region, key -> new DistributeSessionlessCache());
    }
}
