// Stand-in for the platform's DistributeCacheHAPolicy: the stand-in's distributed cache is one in-process map.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean readFallback;
    private final boolean writeFallback;

    public DistributeCacheHAPolicy(boolean readFallback, boolean writeFallback) {
        this.readFallback = readFallback;
        this.writeFallback = writeFallback;
    }

    public boolean isReadFallback() {
        return readFallback;
    }

    public boolean isWriteFallback() {
        return writeFallback;
    }
}
