/*
 * Turns objects into JSON text for signing and reads it back. toJsonString runs fastjson with one
 * shared config whose serializer for DynamicObject writes the TreeMap from toMap, so nested data
 * packages come out as property maps too.
 */
package kd.bos.ca;

import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 签名用的序列化：键按字母排序、数值按原样输出，同一数据总得到同一文本；数据包按其属性值输出，引用只写主键。
 */
public class CASerializeUtils {
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        // Registered once when the class loads, so every toJsonString call uses the same
        // DynamicObject serializer.
        CONFIG.put(DynamicObject.class, (serializer, object, fieldName, fieldType, features) -> serializer.write(toMap((DynamicObject) object)));
    }

    private CASerializeUtils() {
    }

    public static String toJsonString(Object obj) {
        // DisableCircularReferenceDetect stops fastjson writing "$ref" placeholders for an object
        // met twice, so each occurrence is written out in full.
        return JSON.toJSONString(obj, CONFIG, SerializerFeature.MapSortField, SerializerFeature.SortField,
                SerializerFeature.WriteBigDecimalAsPlain, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String text, Class<T> cls) {
        return JSON.parseObject(text, cls);
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new TreeMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(p.getName());
            map.put(p.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return map;
    }
}
