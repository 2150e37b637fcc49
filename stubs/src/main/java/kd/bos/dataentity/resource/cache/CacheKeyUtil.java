// Stand-in for the platform's kd.bos.dataentity.resource.cache.CacheKeyUtil; hands on to kd.bos.entity.cache.CacheKeyUtil.
package kd.bos.dataentity.resource.cache;

public class CacheKeyUtil {
    public static String getAcctId() {
        return kd.bos.entity.cache.CacheKeyUtil.getAcctId();
    }
}
