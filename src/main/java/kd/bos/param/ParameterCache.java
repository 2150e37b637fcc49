/*
 * Keeps parameter data as strings in one distributed cache region. Every read and write also goes
 * through a per-thread cache whose key is the distributed type and key joined by a dot.
 * Distributed type names start with the tenant's account id, so tenants never share entries.
 * Public and app parameter reads check ParameterLocalCache first and copy distributed hits into
 * it. App parameters are stored as one JSON map per app, mapping an inner key built from view
 * type, org and book ids to that org's parameter map; batch writes use a separate outer key with a
 * one-hour timeout.
 */
package kd.bos.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.constant.UserParaType;

public class ParameterCache {

    /**
     * Joins two parts with a dot. It is used both for tenant-prefixed type names and for single
     * bill-type keys such as "form.12".
     */
    private static final String TWO_STR_PLACEHOLDER = "%s.%s";
    /**
     * Joins three parts with commas rather than dots. It is used only for user mark keys, such as
     * "5,form,key".
     */
    private static final String THREE_STR_PLACEHOLDER = "%s,%s,%s";
    /**
     * Lifetime in seconds (3600), passed only by putBatchAppParameter. Every other write is stored
     * without a timeout.
     */
    private static final int BATCH_CACHE_TIME_OUT = 60 * 60;// 一小时的缓存有效时间
    private static final int INITIAL_COLLECTION_SIZE = 16;// list和map初始的大小
    /**
     * Region name given to the distributed cache factory. All types and keys below live inside
     * this single region.
     */
    private static final String BS_PARAMETER_REGION = "PARAMETER";// 参数缓存分区
    private static final String BILL_PARAM = "BILL_PARAMETER";// 单据参数缓存key名
    private static final String BILL_PARAM_OBJ = "BILL_PARAM_OBJ";// 单据参数对象缓存key名
    private static final String BILL_PARAM_VER = "BILL_PARAM_VER";// 单据参数版本号缓存key名
    private static final String LIST_PARAM = "LIST_PARAMETER";// 列表参数缓存key名
    private static final String CUST_PARAM = "CUST_PARAMETER";// 自定义参数打标缓存key名
    private static final String SYSTEM_PARAM = "SYSTEM_PARAMETER";// 公共参数缓存key名
    private static final String SP_PUBLISH_OBJECT = "SP_PUBLISH_OBJECT";// 公共参数发布对象Key名
    private static final String BILLTYPE_PARAM = "BILLTYPE_PARAMETER";// 单据类型缓存key名

    // 参数分布式缓存
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(BS_PARAMETER_REGION,
                    new DistributeCacheHAPolicy(true, true));
    
    /**
     * Used only to log batch entries whose org id key is not a number.
     */
    private static final Log logger = LogFactory.getLog(ParameterCache.class);

    /**
     * 由租户ID和默认公共参数模板获取key名
     * 
     * @return getRootCacheKey("bos_publicparametertpl")
     */
    private static String getRootCacheKey() {
        // Falls back to the default public parameter template id, so callers without a template
        // share that template's type name.
        return getRootCacheKey("bos_publicparametertpl");
    }
    
    private static String getRootCacheKey(String publicParamFormId) {
        // With an account id A this gives "A.SYSTEM_PARAMETER". genCacheKey then wraps it, for
        // example into "publish.A.SYSTEM_PARAMETER.bos_publicparametertpl.key".
        String prefix = String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), SYSTEM_PARAM);
        return genCacheKey(prefix, publicParamFormId);
    }
    
    /**
     * 获取单据参数的key名
     * 
     * @return TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), BILL_PARAM
     */
    private static String getBillParamRootCacheKey() {
        return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), BILL_PARAM);
    }

    /**
     * 获取单据类型用户参数的key名
     * 
     * @return TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), BILL_PARAM_OBJ
     */
    private static String getBillParamObjRootCacheKey() {
        return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), BILL_PARAM_OBJ);
    }

    /**
     * 获取单据类型参数版本号的key名
     * 
     * @return TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), BILL_PARAM_VER
     */
    private static String getBillParamVerRootCacheKey() {
        return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), BILL_PARAM_VER);
    }

    /**
     * 获取列表参数的key名。
     *         
     * @return TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), LIST_PARAM
     */
    private static String getListParamRootCacheKey() {
        return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), LIST_PARAM);
    }

    /**
     * 获取用户参数的Key名
     * 
     * @return 租户ID.UserParaType类型值.用户ID
     */
    private static String getUserParamRootCacheKey(UserParaType userParaType, Long userId) {
        // The type name carries both the parameter type value and the user id, for example
        // "A.UserParaType<value>.7". Each user and parameter type therefore gets its own type, and
        // a null userId appears as "null".
        return String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), ("UserParaType" + userParaType.getValue()), userId);
    }

    /**
     * 获取自定义参数打标信息的Key名
     * 
     * @return TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), CUST_PARAM
     */
    private static String getCustParamRootCacheKey() {
        return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), CUST_PARAM);
    }

    /**
     * 获取参数发布对象的Key名
     * 
     * @return TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), SP_PUBLISH_OBJECT
     */
    private static String getPORootCacheKey() {
        return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), SP_PUBLISH_OBJECT);
    }
    
    /**
     * 获取单据类型参数的key名
     * 
     * @return TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), BILLTYPE_PARAM
     */
    private static String getBillTypeParamRootCacheKey() {
        return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), BILLTYPE_PARAM);
    }

    /**
     * 读取分布式缓存
     * 
     * @param type
     *            缓存的域
     * @param key
     *            缓存的键
     * @return String
     */
    private static String getFromCache(String type, String key) {
        // The thread key here must match the one built in putToCache and removeCache, or a
        // same-thread read could return a stale value. The supplier reads the distributed cache
        // and is handed over for the case where no thread entry exists.
        return (String) ThreadCache.get(type + "." + key, () -> cache.get(type, key));
    }

    /**
     * 修改分布式缓存
     * 
     * @param type
     *            缓存的域
     * @param key
     *            缓存的键
     * @param data
     *            缓存的数据
     */
    private static void putToCache(String type, String key, String data) {
        // The thread entry is written before the distributed one, so later reads on this thread
        // see the new value without a network call.
        ThreadCache.put(type + "." + key, data);
        cache.put(type, key, data);
    }

    /**
     * 设置缓存超时时间
     * 
     * @param type
     * @param key
     * @param data
     * @param timeout
     *            秒
     */
    private static void putToCache(String type, String key, String data, int timeout) {
        ThreadCache.put(type + "." + key, data);
        // The timeout, in seconds, is given only to the distributed entry. The thread entry is
        // stored without one.
        cache.put(type, key, data, timeout);
    }

    /**
     * 移除缓存中参数
     * 
     * @param type
     * @param key
     */
    private static void removeCache(String type, String key) {
        // Both layers are cleared so that neither a thread entry nor the distributed entry can
        // serve the removed value.
        ThreadCache.remove(type + "." + key);
        cache.remove(type, key);
        ParameterLog.info("ParameterCache.removeCache 删除redis分布式缓存->type："+type+
                ", Key："+key);
    }

    private static void removeCache(String type) {
        // Drops every key under this type in the distributed cache only. No thread-level entries
        // are removed by this overload.
        cache.remove(type);
    }

    /**
     * 加载单据类型用户参数缓存中的参数版本号
     * 
     * @param key
     */
    public static String loadBillParamVer(String key) {
        // The version lives under its own type, so it can be read and compared without loading the
        // serialized object stored by putBatchParamObj.
        return getFromCache(getBillParamVerRootCacheKey(), key);
    }

    /**
     * 设置单据类型用户参数对象缓存中的参数版本号
     * 
     * @param key
     * @param version
     */
    public static void putBillParamVer(String key, String version) {
        putToCache(getBillParamVerRootCacheKey(), key, version);
    }

    /**
     * 加载单据类型用户参数缓存
     * 
     * @param key
     */
    public static String loadBillParamObj(String key) {
        return getFromCache(getBillParamObjRootCacheKey(), key);
    }

    /**
     * 设置单据类型用户参数对象缓存
     * 
     * @param key
     * @param data
     */
    public static void putBillParamObj(String key, String data) {
        // A null value returns early, so any existing cached object for the key stays unchanged.
        if (data == null) {
            return;
        }
        putToCache(getBillParamObjRootCacheKey(), key, data);
    }

    /**
     * 加载单据用户参数缓存
     * 
     * @param key
     */
    public static String loadBillParamFromCache(String key) {
        return getFromCache(getBillParamRootCacheKey(), key);
    }

    /**
     * 加载列表用户参数缓存
     * 
     * @param key
     */
    public static String loadListParamFromCache(String key, Long userId, String option) {
        // The user id is appended to the type with no separator, and the option is appended to the
        // key the same way. For example root "A.LIST_PARAMETER" with user 7 gives type
        // "A.LIST_PARAMETER7", and key "f" with option "o" gives "fo".
        return getFromCache(getListParamRootCacheKey() + userId, key + option);
    }

    /**
     * 设置单据用户参数缓存
     * 
     * @param key
     * @param data
     */
    public static void putBillParamToCache(String key, String data) {
        // A null value returns early, leaving any earlier cached value in place.
        if (data == null) {
            return;
        }

        putToCache(getBillParamRootCacheKey(), key, data);
    }

    /**
     * 
     * 将列表的用户参数保存到缓存
     * 
     * @param key
     * @param userId
     * @param option
     * @param data
     */
    public static void putListParamToCache(String key, Long userId, String option, String data) {
        if (data == null) {
            return;
        }

        // The type and key are built exactly as in loadListParamFromCache and
        // removeListParamCache; changing one of the three breaks the other two.
        putToCache(getListParamRootCacheKey() + userId, key + option, data);
    }

    /**
     * 删除单据参数缓存
     * 
     * @param key
     */
    public static void removeBillParamCache(String key) {
        // Clears the version, the object and the plain bill parameter entries stored under the
        // same key, so none of the three outlives the others.
        removeCache(getBillParamVerRootCacheKey(), key);
        removeCache(getBillParamObjRootCacheKey(), key);
        removeCache(getBillParamRootCacheKey(), key);
    }

    /**
     * 删除列表参数缓存
     * 
     * @param key
     */
    public static void removeListParamCache(String key, Long userId, String option) {
        removeCache(getListParamRootCacheKey() + userId, key + option);
    }

    /**
     * 获取用户参数缓存
     * 
     * @param bizFormId
     * @param userId
     * @param paramType
     * @param userParamFormId
     * @return
     */
    public static String getUserParamFromCache(String bizFormId, Long userId, UserParaType paramType,
            String userParamFormId) {
        // The two form ids are concatenated with no separator. For example "bill"+"upf" gives key
        // "billupf" inside the per-user, per-type name.
        return getFromCache(getUserParamRootCacheKey(paramType, userId), bizFormId + userParamFormId);
    }

    /**
     * 保存用户参数缓存
     * 
     * @param bizFormId
     * @param userId
     * @param paramType
     * @param userParamFormId
     * @param data
     */
    public static void putUserParamToCache(String bizFormId, Long userId, UserParaType paramType,
            String userParamFormId, String data) {
        // The key built here must equal the one in getUserParamFromCache and removeUserParamCache
        // for the same arguments.
        putToCache(getUserParamRootCacheKey(paramType, userId), bizFormId
                + userParamFormId, data);
    }

    public static void removeUserParamCache(String bizFormId, Long userId, UserParaType paramType,
            String userParamFormId) {
        removeCache(getUserParamRootCacheKey(paramType, userId),
                bizFormId + userParamFormId);
    }

    /**
     * 获取当前用户在指定表单是否存储有用户级级标记
     * 
     * @param userId
     * @param formId
     * @param paramKey
     * @return
     */
    public static String getCustParamFromCache(Long userId, String formId, String paramKey) {
        String type = getCustParamRootCacheKey();
        // The user, form and parameter key share one tenant-level type. For example user 5, form
        // "f" and key "k" give key "5,f,k".
        String cacheKey = String.format(THREE_STR_PLACEHOLDER, userId, formId, paramKey);
        return getFromCache(type, cacheKey);
    }

    /**
     * 保存用户级标记
     * 
     * @param userId
     * @param formId
     * @param paramKey
     * @param paramValue
     */
    public static void putCustParamToCache(Long userId, String formId, String paramKey, String paramValue) {
        String type = getCustParamRootCacheKey();
        String cacheKey = String.format(THREE_STR_PLACEHOLDER, userId, formId, paramKey);
        // A null value is written as an empty string, so the mark is still stored rather than
        // skipped.
        putToCache(type, cacheKey, (paramValue == null) ? "" : paramValue);
    }

    /**
     * 移除Redis中对应标记
     * 
     * @param userId
     * @param formId
     * @param paramKey
     */
    public static void removeCustParamCache(Long userId, String formId, String paramKey) {
        String type = getCustParamRootCacheKey();
        String cacheKey = String.format(THREE_STR_PLACEHOLDER, userId, formId, paramKey);
        removeCache(type, cacheKey);
    }

    /**
     * 移除所有标记属性
     */
    public static void removeCustParamCache() {

        String type = getCustParamRootCacheKey();
        // Clears every user mark of the current tenant in the distributed cache through the
        // single-argument removeCache.
        removeCache(type);
    }

    /**
     * ParamPublishObject存在Redis中
     */

    public static ParamPublishObject getParamPublishObject(String cloudId, String appId) {
        // The key falls back from cloud id to app id to the word "public". For example a blank
        // cloud id with app "ap" gives "publish.ap".
        String key = genPublishObjectCacheKey(cloudId, appId);
        String cache = getFromCache(getPORootCacheKey(), key);
        // A blank or missing entry yields null; otherwise the JSON is turned back into a
        // ParamPublishObject.
        return StringUtils.isNotBlank(cache) ? SerializationUtils.fromJsonString(cache,
                ParamPublishObject.class) : null;
    }

    public static void putParamPublishObject(ParamPublishObject publishObject) {
        String key = genPublishObjectCacheKey(publishObject.getCloudId(),
                publishObject.getAppId());
        // The key comes from the object's own cloud and app ids, so getParamPublishObject with the
        // same ids finds it.
        putToCache(getPORootCacheKey(), key, SerializationUtils.toJsonString(publishObject));
    }

    public static void removeParamPublishObject(String cloudId, String appId) {
        String key = genPublishObjectCacheKey(cloudId, appId);
        removeCache(getPORootCacheKey(), key);
    }
    /**
     * 获取 publishObject
     * @param publicParamFormId 参数模板id
     * @return
     */
    public static ParamPublishObject getPublicParam(String publicParamFormId) {
        // This shares the publish-object type but uses keys shaped "publish.<formId>.key". It
        // cannot collide with the "publish.<id>" keys built by genPublishObjectCacheKey.
        String cacheJson =  getFromCache(getPORootCacheKey(), genCacheKey(publicParamFormId));
        return StringUtils.isNotBlank(cacheJson)?SerializationUtils.fromJsonString(cacheJson,ParamPublishObject.class):null;
    }
    public static void putPublicParam(ParamPublishObject publishObject) {
        // The key comes from the object's form id, matching getPublicParam and removePublicParam
        // for that template.
        putToCache(getPORootCacheKey(),genCacheKey(publishObject.getFormId()),SerializationUtils.toJsonString(publishObject));
    }

    public static void removePublicParam(String publicParamFormId) {
        removeCache(getPORootCacheKey(),genCacheKey(publicParamFormId));
    }

    /**
     * 获取公共参数
     */
    public static Map<String, Object> getPublicParameter() {
        // Uses the default template id, so it reads the same entry that putPublicParameter(Map)
        // writes.
        return getPublicParameter("bos_publicparametertpl");
    }

    /**
     * 获取公共参数
     * @param publicParamFormId 公共参数模板id
     */
    public static Map<String, Object> getPublicParameter(String publicParamFormId) {
        // 先读取本地缓存，若没有再读取分布式缓存
        Map<String, Object> localCache = ParameterLocalCache.getPublicParameter(publicParamFormId);
        // The local layer is checked first; a non-null map returns at once without touching the
        // thread or distributed cache.
        ParameterLog.info("ParameterCache.getPublicParameter 获取到的本地缓存，localCache=",null,localCache);
        if (localCache != null) {
            return localCache;
        }
        String key = genPublicCacheKey(ParameterType.Public, publicParamFormId);
        // The type is tenant and template specific, and the key repeats the template id lowercased
        // after the parameter type.
        String cache = getFromCache(getRootCacheKey(publicParamFormId), key);
        Map<String,Object> sessionCache = StringUtils.isNotBlank(cache) ?
                (Map<String, Object>) SerializationUtils.fromJsonString(cache,Map.class):null;
        if (sessionCache != null) {
            // Only a found map is copied into the local cache, so a miss is looked up again in the
            // distributed cache on the next call.
            ParameterLocalCache.putPublicParameter(publicParamFormId, sessionCache);
        }
        return sessionCache;
    }

    public static void putPublicParameter(Map<String, Object> param) {
        putPublicParameter(param, "bos_publicparametertpl");
    }

    /**
     * 指定公共参数模板id缓存数据
     * @param param
     * @param publicParamFormId
     */
    public static void putPublicParameter(Map<String, Object> param, String publicParamFormId) {
        String key = genPublicCacheKey(ParameterType.Public, publicParamFormId);
        // Writes only the thread and distributed layers. ParameterLocalCache is not updated here,
        // so removeParameter is the path that clears a stale local copy.
        putToCache(getRootCacheKey(publicParamFormId), key, SerializationUtils.toJsonString(param));
    }

    /**
     * 获取应用组织参数
     *
     * @param appId
     *            应用编码
     * @param viewType
     *            视图类型
     * @param orgId
     *            组织ID
     * @param acctBookId
     *            账簿
     * @return 组织的参数
     */
    @Deprecated
    public static Map<String, Object> getBatchAppParameterByOrg(String appId, String viewType, long orgId,
            long acctBookId) {
        // The accounting book id is fixed at 0, matching the 0 that genAppInnerKey(String, long,
        // long) sets.
        AppParam appParam = new AppParam(null, appId, viewType, orgId, Long.valueOf(acctBookId), 0L);
        return getBatchAppParameterByOrg(appParam);
    }

    /**
     * 从批量缓存外的应用缓存中获取应用组织参数
     *
     * @param appParam
     *            应用参数
     * @return 组织的参数
     */
    public static Map<String, Object> getBatchAppParameterByOrg(AppParam appParam) {
        if (null == appParam) {
            ParameterLog.info("ParameterCache.getBatchAppParameterByOrg(kd.bos.entity.param.AppParam)，入参appParam为空");
            return null;
        }
        // This reads the same per-app map as getAppParameter, but without checking
        // ParameterLocalCache first. A hit is still copied into the local cache.
        String outerKey = genAppOuterKey(ParameterType.App, appParam.getAppId());
        String cache = getFromCache(getRootCacheKey(), outerKey);

        Map<String, Map<String, Object>> cacheMap;
        // Only a null string counts as a miss here. Anything else is parsed as the map of inner
        // keys to org parameter maps.
        if (cache == null) {
            return null;
        } else {
            cacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(cache, Map.class);
        }

        // The inner key picks one org's map. For view type "V", org 100, book 1 and accounting
        // book 0 it is "v.100.1.0", so an absent org returns null.
        Map<String, Object> sessionCache = cacheMap.get(genAppInnerKey(appParam));
        ParameterLog.info("ParameterCache.getBatchAppParameterByOrg 获取到参数redis缓存，cache=",appParam,sessionCache);
        if(sessionCache != null){
            ParameterLocalCache.putAppParameter(appParam, sessionCache);
        }
        return sessionCache;
    }

    /**
     * 获取应用组织参数
     *
     * @param appId
     *            应用编码
     * @param viewType
     *            视图类型
     * @param orgId
     *            组织ID
     * @param acctBookId
     *            账簿
     * @return 组织的参数
     */
    @Deprecated
    public static Map<String, Object> getAppParameter(String appId, String viewType, long orgId, long acctBookId) {
        AppParam appParam = new AppParam(null, appId, viewType, orgId, Long.valueOf(acctBookId), 0L);
        return getAppParameter(appParam);
    }

    /**
     * 获取应用组织参数
     *
     * @param appParam
     *            应用参数
     * @return 组织的参数
     */
    public static Map<String, Object> getAppParameter(AppParam appParam) {
        if (null == appParam) {
            ParameterLog.info("ParameterCache.getAppParameter(kd.bos.entity.param.AppParam),入参AppParam为空");
            return null;
        }
        // 先读取本地缓存，若没有再读取分布式缓存
        Map<String, Object> localCache = ParameterLocalCache.getAppParameter(appParam);
        ParameterLog.info("ParameterCache.getAppParameter 获取到参数本地缓存，localCache=",appParam,localCache);
        if (localCache != null) {
            return localCache;
        }
        // Reads the whole per-app JSON holding every org's parameters. Only the entry for this
        // inner key is kept after parsing.
        String cache = getAppParamAllOrgRedisCache(appParam);
        if (cache == null) {
            return null;
        }

        Map<String, Map<String, Object>> cacheMap;
        cacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(cache, Map.class);

        Map<String, Object> sessionCache = cacheMap.get(genAppInnerKey(appParam));
        ParameterLog.info("ParameterCache.getAppParameter 获取到参数redis缓存，cache=",appParam,sessionCache);
        // A found map goes into the local cache so the next call for the same AppParam returns at
        // the local check.
        if(sessionCache != null){
            ParameterLocalCache.putAppParameter(appParam, sessionCache);
        }
        return sessionCache;
    }

    /**
     * Package-level access to the raw per-app JSON, using the same outer and root keys as
     * getAppParameter.
     */
    static String getAppParamAllOrgRedisCache(AppParam appParam) {
        String outerKey = genAppOuterKey(ParameterType.App, appParam.getAppId());
        return getFromCache(getRootCacheKey(), outerKey);
    }

    /**
     * 批量获取应用组织参数
     *
     * @param appId
     *            应用编码
     * @param viewType
     *            视图类型
     * @param orgIds
     *            组织ID集合
     * @param acctBookId
     *            账簿
     * @return Map<组织内部key,Map<参数key,value>>
     */
    @Deprecated
    public static Map<String, Map<String, Object>> getBatchAppParameterByOrg(String appId, String viewType,
            List<Long> orgIds, long acctBookId) {
        // Builds an AppParam from the org list rather than a single org, so the batch path
        // iterates getOrgIds.
        AppParam appParam = new AppParam(null, appId, viewType, orgIds, Long.valueOf(acctBookId), 0L);
        return getBatchAppParameterByBatchOrg(appParam);
    }

    /**
     * 批量获取应用组织参数
     *
     * @param appParam
     *            应用参数
     * @return Map<组织内部key,Map<参数key,value>>
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Object>> getBatchAppParameterByBatchOrg(AppParam appParam) {
        if (null == appParam) {
            ParameterLog.info("ParameterCache.getBatchAppParameterByBatchOrg(kd.bos.entity.param.AppParam),入参AppParam为空");
            return null;
        }
        // A non-empty local map is used only if every requested org already has a non-null entry.
        // Otherwise the missing orgs are loaded from the batch map.
        Map<String, Map<String, Object>> localCache = ParameterLocalCache.getBatchAppParameterByOrg(appParam);
        List<Long> orgHasNulls = null;
        // The template copies the view type and both book ids but not the app id, and the org is
        // set per loop. Its inner keys therefore match those putBatchAppParameter writes for the
        // same view and books.
        AppParam tempParam = new AppParam();
        tempParam.setViewType(appParam.getViewType());
        tempParam.setActBookId(appParam.getActBookId());
        tempParam.setAcctingBookId(appParam.getAcctingBookId());
        if (localCache != null && !localCache.isEmpty()) {
            // 收集本地缓存中缺失参数的组织
            for (Long orgId : appParam.getOrgIds()) {
                tempParam.setOrgId(orgId);
                String key = genAppInnerKey(tempParam);
                Object value = localCache.get(key);
                if (value == null) {
                    if (orgHasNulls == null) {
                        orgHasNulls = new ArrayList<>();
                    }
                    orgHasNulls.add(orgId);
                }
            }

            if (orgHasNulls == null) {
                return localCache;
            }
        }

        Map<String, Map<String, Object>> cacheMap;
        String outerKey = genAppOuterKey(ParameterType.AppBatch, appParam.getAppId());
        // The batch map lives under the AppBatch outer key, separate from the single-org map under
        // App. A null string returns null even when part of the result is already local.
        String cache = getFromCache(getRootCacheKey(), outerKey);
        if (cache == null) {
            return null;
        } else {
            cacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(cache,
                    Map.class);
        }

        Map<String, Map<String, Object>> sessionCache = new HashMap<>(INITIAL_COLLECTION_SIZE);
        List<Long> orgTemps = null;
        // This runs only when the local map was non-empty, so localCache is not null here. Only
        // the missing orgs are filled in and the merged map is stored back.
        if (orgHasNulls != null) {
            orgTemps = orgHasNulls;
            for (Long orgId : orgTemps) {
                tempParam.setOrgId(orgId);
                String key = genAppInnerKey(tempParam);
                Map<String, Object> parameter = cacheMap.get(key);
                // An org that is still absent stores null, so the next call counts it as missing
                // again and rereads the distributed map.
                localCache.put(key, parameter);
            }
            ParameterLocalCache.putBatchAppParameterByOrg(appParam.getAppId(), localCache);
            return localCache;
        }

        // Reached when the local map was null or empty. Every requested org is looked up and a
        // fresh map replaces the local entry.
        orgTemps = appParam.getOrgIds();

        for (Long orgId : orgTemps) {
            tempParam.setOrgId(orgId);
            String key = genAppInnerKey(tempParam);
            Map<String, Object> parameter = cacheMap.get(key);
            sessionCache.put(key, parameter);
        }
        ParameterLocalCache.putBatchAppParameterByOrg(appParam.getAppId(), sessionCache);
        return sessionCache;
    }

    /**
     * 保存应用组织参数
     *
     * @param appId
     *            应用编码
     * @param viewType
     *            视图类型
     * @param orgId
     *            组织ID
     * @param acctBookId
     *            账簿
     * @param param
     *            参数
     * @see ParameterCache#getAppParameter(String, String, long, long)
     */
    @Deprecated
    public static void putAppParameter(String appId, String viewType, long orgId, long acctBookId,
            Map<String, Object> param) {
        // Builds an AppParam with accounting book 0, so the entry is readable through the
        // deprecated getter with the same ids.
        AppParam appParam = new AppParam(null, appId, viewType, orgId, Long.valueOf(acctBookId), 0L);
        putAppParameter(appParam, param);
    }

    /**
     * 保存应用组织参数
     *
     * @param appParam
     *            应用参数
     * @param param
     *            参数
     * @see ParameterCache#getAppParameter(String, String, long, long)
     */
    @SuppressWarnings("unchecked")
    public static void putAppParameter(AppParam appParam, Map<String, Object> param) {
        if (null == appParam) {
            ParameterLog.info("ParameterCache.putAppParameter(kd.bos.entity.param.AppParam),入参AppParam为空");
            return;
        }
        // Read, modify, write: the whole per-app map is loaded, one org's entry is replaced, and
        // the full map is written back. Other orgs' entries survive.
        String outerKey = genAppOuterKey(ParameterType.App, appParam.getAppId());
        String cache = getFromCache(getRootCacheKey(), outerKey);

        Map<String, Map<String, Object>> cacheMap = null;
        if (cache == null) {
            // A missing map starts empty, so the first write for an app creates it holding just
            // this org.
            cacheMap = new HashMap<>();
        } else {
            cacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(cache, Map.class);
        }

        String innerKey = genAppInnerKey(appParam);
        cacheMap.put(innerKey, param);
        // Written with no timeout, unlike the batch map below.
        putToCache(getRootCacheKey(), outerKey,SerializationUtils.toJsonString(cacheMap));
    }

    /**
     * 批量保存应用组织参数
     *
     * @param appId 应用编码
     * @param viewType 视图类型
     * @param acctBookId 账簿
     * @param params Map<组织ID, Map<Key, Value>>
     */
    @Deprecated
    public static void putBatchAppParameter(String appId, String viewType, Long acctBookId,
            Map<String, Map<String, Object>> params) {
        // Carries no org id; each org comes from a key of params, and the accounting book stays as
        // AppParam's default.
        AppParam appParam = new AppParam();
        appParam.setAppId(appId);
        appParam.setViewType(viewType);
        appParam.setActBookId(acctBookId);
        putBatchAppParameter(appParam, params);
    }

    /**
     * 批量保存应用组织参数
     *
     * @param appParam
     *            应用参数
     * @param params
     *            Map<组织ID, Map<Key, Value>>
     */
    @SuppressWarnings("unchecked")
    public static void putBatchAppParameter(AppParam appParam,
            Map<String, Map<String, Object>> params) {
        // Both arguments are checked before any cache access, so a null input leaves the stored
        // batch map untouched.
        if (null == appParam) {
            ParameterLog.info("ParameterCache.putBatchAppParameter,入参AppParam为空");
            return;
        }
        if (null == params) {
            ParameterLog.info("ParameterCache.putBatchAppParameter,入参params为空");
            return;
        }
        String outerKey = genAppOuterKey(ParameterType.AppBatch, appParam.getAppId());
        // Existing batch entries are merged rather than replaced, so orgs not present in params
        // keep their cached maps.
        String cache = getFromCache(getRootCacheKey(), outerKey);

        Map<String, Map<String, Object>> cacheMap = null;
        if (cache == null) {
            cacheMap = new HashMap<>(INITIAL_COLLECTION_SIZE);
        } else {
            cacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(cache, Map.class);
        }
        AppParam tempParam = new AppParam();
        tempParam.setViewType(appParam.getViewType());
        tempParam.setActBookId(appParam.getActBookId());
        tempParam.setAcctingBookId(appParam.getAcctingBookId());
        for (Map.Entry<String, Map<String, Object>> entry : params.entrySet()) {
            try {
                // Map keys must parse as long org ids. For example "100" becomes org 100, while
                // "x" is logged and skipped without stopping the loop.
                long orgId = Long.parseLong(entry.getKey());
                tempParam.setOrgId(orgId);
                String key = genAppInnerKey(tempParam);
                cacheMap.put(key, entry.getValue());
            } catch (NumberFormatException numEx) {
                logger.error("组织Id转换异常, orgId = " + entry.getKey());
            }
        }
        // The merged map is written with a 3600-second timeout, renewing the lifetime of every
        // org's entry in it.
        putToCache(getRootCacheKey(), outerKey, SerializationUtils.toJsonString(cacheMap), BATCH_CACHE_TIME_OUT);
    }

    /**
     * 移除参数缓存
     *
     * @param cloudId
     * @param appId
     */
    public static void removeParameter(String cloudId, String appId) {
    	// Uses the default template id for the public-parameter branch.
    	removeParameter(cloudId, appId, "bos_publicparametertpl");
    }
    
    /**
     * 移除参数缓存：仅有应用ID时移除应用参数，仅有云ID时不处理，否则移除公共参数
     *
     * @param cloudId
     * @param appId
     * @param publicParamFormId
     */
    public static void removeParameter(String cloudId, String appId, String publicParamFormId) {
        // The local layer is always cleared first, whatever the cloud and app ids are.
        ParameterLocalCache.removeParameter(cloudId, appId, publicParamFormId);
        // Only an app id (blank cloud id) removes that app's single-org map for all orgs. The
        // batch map is left to removeBatchParameter.
        if (StringUtils.isBlank(cloudId) && StringUtils.isNotBlank(appId)) {
            String outerKey = genAppOuterKey(ParameterType.App, appId);
            removeCache(getRootCacheKey(), outerKey);
        } else {
        	// Only a cloud id returns without touching the distributed cache. Both ids blank, or
        	// both present, fall through to removing the template's public parameters.
        	if(StringUtils.isNotBlank(cloudId) && StringUtils.isBlank(appId)){
        		return;
        	}else{
        		removeCache(getRootCacheKey(publicParamFormId),genPublicCacheKey(ParameterType.Public, publicParamFormId));
        	}
        }
    }

    /**
     * 从分布式缓存移除批量应用组织参数
     *
     * @param cloudId
     *            云Id
     * @param appId
     *            应用Id
     */
    public static void removeBatchParameter(String cloudId, String appId) {
        // The distributed batch map is removed only when the cloud id is blank and the app id is
        // present; any other combination clears only the local layer.
        ParameterLocalCache.removeBatchParameter(cloudId, appId);
        if (StringUtils.isBlank(cloudId) && StringUtils.isNotBlank(appId)) {
            String outerKey = genAppOuterKey(ParameterType.AppBatch, appId);
            removeCache(getRootCacheKey(), outerKey);
        }
    }

    private static String genAppOuterKey(ParameterType type, String id) {
        // The result is lowercased, so app ids differing only in case share an outer key. App and
        // AppBatch calls pass different ParameterType values here.
        return (type.getType() + "." + id).toLowerCase();
    }

    /**
     * @param viewType 视图类型
     * @param orgId 组织Id
     * @param acctBookId 账簿
     * @return inner key
     * @deprecated 
     */
    @Deprecated
    public static String genAppInnerKey(String viewType, long orgId, long acctBookId) {
        AppParam appParam = new AppParam();
        appParam.setViewType(viewType);
        appParam.setOrgId(orgId);
        appParam.setActBookId(acctBookId);
        // The accounting book is set to 0, so keys from this overload equal those of an AppParam
        // whose accounting book id is 0.
        appParam.setAcctingBookId(0L);
        return genAppInnerKey(appParam);
    }

    /**
     * @param appParam 组织应用参数
     * @return inner key
     */
    public static String genAppInnerKey(AppParam appParam) {
        // A null AppParam logs and yields null, which HashMap.get and put accept as a key.
        if (null == appParam) {
            ParameterLog.info("ParameterCache.genAppInnerKey(),入参AppParam为空");
            return null;
        }
        // Joins view type, org, book and accounting book with dots and lowercases the result. For
        // example "V", 100, 1, 0 gives "v.100.1.0".
        return (appParam.getViewType() + "." + appParam.getOrgId() + "." + appParam.getActBookId() + "."
                + appParam.getAcctingBookId()).toLowerCase();
    }

    /**
     * 公共参数 Key
     *
     * @param type 参数类型
     * @param publicParamFormId 公共参数模板id
     * @return public cache key
     */
    private static String genPublicCacheKey(ParameterType type, String publicParamFormId) {
        // The template id is lowercased together with the type, so ids differing only in case map
        // to the same key.
        return (type.getType() + ".cache_key." + publicParamFormId).toLowerCase();
    }

    private static String genPublishObjectCacheKey(String cloudId, String appId) {
        // The cloud id wins over the app id, and both blank give "publish.public".
        return "publish."
                + (StringUtils.isNotBlank(cloudId) ? cloudId
                : (StringUtils.isNotBlank(appId) ? appId : "public"));
    }

    private static String genCacheKey(String ... keys) {
        // Each part is followed by a dot and the suffix "key" closes the string. For example ("a",
        // "b") gives "publish.a.b.key".
        StringBuilder builder = new StringBuilder("publish.");
        for (String key: keys) {
            builder.append(key)
            .append(".");
        }
        builder.append("key");
        return builder.toString();
    }
    
    // 单据类型参数缓存
    public static String getBillTypeParamFromCache(String formId, Long billTypeId) {
        String type = getBillTypeParamRootCacheKey();
        // A null billTypeId renders as "null" in the key, for example "form.null".
        String cacheKey = String.format(TWO_STR_PLACEHOLDER, formId, billTypeId);
        String cache =  getFromCache(type, cacheKey);
        // The stored value is the JSON form of a string, so it is decoded back to the plain
        // string. A blank entry yields null.
        return StringUtils.isNotBlank(cache) ? 
                SerializationUtils.fromJsonString(cache, String.class) : null;
    }
    
    // 单据类型参数缓存
    public static void putBillTypeParamToCache(String formId, Long billTypeId, String data) {
        String type = getBillTypeParamRootCacheKey();
        String cacheKey = String.format(TWO_STR_PLACEHOLDER, formId, billTypeId);
        // The data is stored as a JSON string, which getBillTypeParamFromCache decodes; writing
        // raw text here would break that read.
        putToCache(type, cacheKey, SerializationUtils.toJsonString(data));
    }
    
    public static void removeBillTypeParamCache(String formId, Long billTypeId) {
        String type = getBillTypeParamRootCacheKey();
        String cacheKey = String.format(TWO_STR_PLACEHOLDER, formId, billTypeId);
        // The key is built exactly as in the getter and setter above, so removal hits the same
        // entry.
        removeCache(type, cacheKey);
    }

}
