// Stand-in for the platform's DistributeCacheHAPolicy: the stand-in's distributed cache is one in-process map, so
// there is nothing to fall back to.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean readFallback, boolean writeFallback) {
    }
}
