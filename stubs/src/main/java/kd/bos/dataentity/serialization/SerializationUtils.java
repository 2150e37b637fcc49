// Stand-in for the platform's SerializationUtils: JSON of beans, maps and lists (fastjson).
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String text, Class<T> cls) {
        return JSON.parseObject(text, cls);
    }

    public static <T> List<T> fromJsonStringToList(String text, Class<T> cls) {
        return JSON.parseArray(text, cls);
    }
}
