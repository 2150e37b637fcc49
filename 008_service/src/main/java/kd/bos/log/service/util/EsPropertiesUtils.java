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

    public static JSONObject getTenantEsProperties() {
        String value = SystemPropertyUtils.getProptyByTenant(ES_PROPERTIES, RequestContext.get().getTenantId());
        return StringUtils.isEmpty(value) ? null : JSON.parseObject(value);
    }
}
