package kd.bos.log.service.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.StringUtils;

/**
 * The tenant's Elasticsearch settings, a JSON object kept in the tenant property log.es.properties. None set means
 * the tenant has no Elasticsearch and logs go to the database.
 */
public class EsPropertiesUtils {
    private static final String ES_PROPERTIES = "log.es.properties";
    private static final String ES_INDEX_STRATEGY = "log.es.index.strategy";

    public static JSONObject getTenantEsProperties() {
        // The value is read for the tenant of the current request, so a RequestContext must be
        // set.
        String value = SystemPropertyUtils.getProptyByTenant(ES_PROPERTIES, RequestContext.get().getTenantId());
        // An empty or missing value gives null, which callers take to mean the tenant has no
        // Elasticsearch.
        return StringUtils.isEmpty(value) ? null : JSON.parseObject(value);
    }

    /** How the tenant's indexes roll over: "time" and/or "capacity", a JSON object in log.es.index.strategy; null for none. */
    public static JSONObject getTenantEsIndexStrategy() {
        String value = SystemPropertyUtils.getProptyByTenant(ES_INDEX_STRATEGY, RequestContext.get().getTenantId());
        // An empty or missing value gives null, meaning no rollover.
        return StringUtils.isEmpty(value) ? null : JSON.parseObject(value);
    }
}
