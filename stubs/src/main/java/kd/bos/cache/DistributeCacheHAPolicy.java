// Stand-in for the platform's DistributeCacheHAPolicy; the stand-in's in-process cache does not use it.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean retry, boolean fallback) {
    }
}
