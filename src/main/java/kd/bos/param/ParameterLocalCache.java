/*
 * Keeps parameter values in a local memory cache that is separate for each account. Public forms
 * and application-level org maps are stored under keys built by key, and batch results have a key
 * of their own. Each application's entry holds one map per org, keyed by
 * ParameterCache.genAppInnerKey, so removing an application's entry drops the values of every org
 * at once.
 */
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.param.AppParam;

/**
 * The process-local cache in front of the distributed parameter cache: region the account id, type
 * SYSTEM_PARAMETER, keys public.&lt;form&gt;, app.&lt;app&gt; (inner key to an org's parameters) and appbatch.&lt;app&gt;.
 */
public class ParameterLocalCache {
    private static final String SYSTEM_PARAM = "SYSTEM_PARAMETER";

    private static LocalMemoryCache cache() {
        // A new config is built on each call, but the cache is looked up or created by account id
        // and region, so all calls for one account share it.
        CacheConfigInfo config = new CacheConfigInfo();
        config.setTimeout(43200);
        config.setMaxMemSize(10000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), SYSTEM_PARAM, config);
    }

    private static String key(ParameterType type, String id) {
        // The key is lowercased, so ids that differ only in case share an entry: Public with
        // "Bos_Demo" gives "public.bos_demo".
        return (type.getType() + "." + id).toLowerCase();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getPublicParameter(String formId) {
        return (Map<String, Object>) cache().get(key(ParameterType.Public, formId));
    }

    public static void putPublicParameter(String formId, Map<String, Object> param) {
        cache().put(key(ParameterType.Public, formId), param);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getAppParameter(AppParam appParam) {
        Map<String, Map<String, Object>> orgs = (Map<String, Map<String, Object>>) cache().get(key(ParameterType.App, appParam.getAppId()));
        // Returns null when the application has nothing cached or the requested org's inner key is
        // absent.
        return orgs == null ? null : orgs.get(ParameterCache.genAppInnerKey(appParam));
    }

    @SuppressWarnings("unchecked")
    public static void putAppParameter(AppParam appParam, Map<String, Object> param) {
        String key = key(ParameterType.App, appParam.getAppId());
        Map<String, Map<String, Object>> orgs = (Map<String, Map<String, Object>>) cache().get(key);
        // Copies before adding, so the map already in the cache is never changed in place; the
        // copy then replaces it.
        orgs = orgs == null ? new HashMap<>() : new HashMap<>(orgs);
        orgs.put(ParameterCache.genAppInnerKey(appParam), param);
        cache().put(key, orgs);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Object>> getBatchAppParameterByOrg(AppParam appParam) {
        return (Map<String, Map<String, Object>>) cache().get(key(ParameterType.AppBatch, appParam.getAppId()));
    }

    public static void putBatchAppParameterByOrg(String appId, Map<String, Map<String, Object>> params) {
        cache().put(key(ParameterType.AppBatch, appId), params);
    }

    /** As ParameterCache.removeParameter: an application's parameters when only the app is given, public ones when neither is. */
    public static void removeParameter(String cloudId, String appId, String formId) {
        // A non-blank cloudId removes nothing here; when both are given, the application id takes
        // precedence over formId.
        if (StringUtils.isBlank(cloudId) && StringUtils.isNotBlank(appId)) {
            cache().remove(key(ParameterType.App, appId));
        } else if (StringUtils.isBlank(cloudId)) {
            cache().remove(key(ParameterType.Public, formId));
        }
    }

    public static void removeBatchParameter(String cloudId, String appId) {
        // cloudId is not consulted; a blank appId removes nothing.
        if (StringUtils.isNotBlank(appId)) {
            cache().remove(key(ParameterType.AppBatch, appId));
        }
    }
}
