// Stand-in for the platform's EntityMetadataCache: builds entity types from the metadata files.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Metadata;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** The entity of a number; a form bound to another entity gives that entity; null when no file names it. */
    public static MainEntityType getDataEntityType(String number) {
        JSONObject file = Metadata.read(number);
        if (file == null) {
            return null;
        }
        if (!file.containsKey("fields") && file.containsKey("entity")) {
            return getDataEntityType(file.getString("entity"));
        }
        String key = number.toLowerCase();
        MainEntityType type = TYPES.get(key);
        if (type == null) {
            type = new MainEntityType(key, file.getString("table"));
            fill(type, file, "long".equals(file.getString("pk")) || !file.containsKey("pk") ? "long" : "text");
            TYPES.put(key, type);
        }
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject node, String pkKind) {
        type.getProperties().add(new DynamicProperty("id", type instanceof MainEntityType ? "FID" : "FENTRYID", pkKind, null, null));
        if (!(type instanceof MainEntityType)) {
            type.getProperties().add(new DynamicProperty("seq", "FSEQ", "int", null, null));
        }
        JSONObject fields = node.getJSONObject("fields");
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String name = f.getKey();
            JSONObject spec = f.getValue() instanceof JSONObject ? (JSONObject) f.getValue() : new JSONObject();
            String kind = f.getValue() instanceof String ? (String) f.getValue() : spec.getString("type");
            String column = spec.containsKey("column") ? spec.getString("column") : "F" + name.toUpperCase();
            DynamicObjectType item = null;
            if ("entry".equals(kind)) {
                item = new DynamicObjectType(name, spec.getString("table"));
                fill(item, spec, "long");
            }
            type.getProperties().add(new DynamicProperty(name, column, kind, spec.getString("entity"), item));
        }
    }
}
