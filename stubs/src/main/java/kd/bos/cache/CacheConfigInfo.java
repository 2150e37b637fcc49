// Stand-in for the platform's CacheConfigInfo: how long a local cache keeps an entry and how many it keeps.
package kd.bos.cache;

public class CacheConfigInfo {
    private int timeout;
    private int maxMemSize;

    public int getTimeout() {
        return timeout;
    }

    /** Seconds an entry stays; 0 keeps it until it is removed. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxMemSize() {
        return maxMemSize;
    }

    /** The most entries kept; the oldest goes first; 0 sets no bound. */
    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }
}
