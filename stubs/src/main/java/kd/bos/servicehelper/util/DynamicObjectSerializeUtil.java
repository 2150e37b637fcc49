// Stand-in for the platform's DynamicObjectSerializeUtil: data entities to JSON text and back, references as keys.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object entity : dataEntities) {
            list.add(toMap((DynamicObject) entity, type));
        }
        return JSON.toJSONString(list);
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(text);
        Object[] result = new Object[array.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = fromMap(array.getJSONObject(i), type);
        }
        return result;
    }

    private static Map<String, Object> toMap(DynamicObject obj, DynamicObjectType type) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isEntry()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    rows.add(toMap(row, p.getItemType()));
                }
                map.put(p.getName(), rows);
            } else {
                map.put(p.getName(), obj.getRaw(p.getName()));
            }
        }
        return map;
    }

    private static DynamicObject fromMap(JSONObject map, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isEntry()) {
                JSONArray rows = map.getJSONArray(p.getName());
                for (int i = 0; rows != null && i < rows.size(); i++) {
                    obj.getDynamicObjectCollection(p.getName()).add(fromMap(rows.getJSONObject(i), p.getItemType()));
                }
            } else if (map.containsKey(p.getName())) {
                obj.set(p.getName(), map.get(p.getName()));
            }
        }
        return obj;
    }
}
