// Stand-in for the platform's EntityMetadataCache: builds entity types from the metadata files.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.standin.Metadata;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.lang.Lang;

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
            type = file.containsKey("mainorg") ? new BillEntityType(key, file.getString("table")) : new MainEntityType(key, file.getString("table"));
            fill(type, file, "long".equals(file.getString("pk")) || !file.containsKey("pk") ? "long" : "text");
            TYPES.put(key, type);
        }
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject node, String pkKind) {
        type.getProperties().add(property("id", type instanceof MainEntityType ? "FID" : "FENTRYID", pkKind, null, null));
        if (!(type instanceof MainEntityType)) {
            type.getProperties().add(property("seq", "FSEQ", "int", null, null));
        }
        JSONObject fields = node.getJSONObject("fields");
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String name = f.getKey();
            JSONObject spec = f.getValue() instanceof JSONObject ? (JSONObject) f.getValue() : new JSONObject();
            String kind = f.getValue() instanceof String ? (String) f.getValue() : spec.getString("type");
            if ("timerange".equals(kind)) {
                continue; // kept in its start and end fields
            }
            String column = spec.containsKey("column") ? spec.getString("column") : "F" + name.toUpperCase();
            DynamicObjectType item = null;
            if ("entry".equals(kind)) {
                item = new DynamicObjectType(name, spec.getString("table"));
                fill(item, spec, "long");
            }
            DynamicProperty property = name.equals(node.getString("mainorg"))
                    ? new MainOrgProp(name, column, kind, spec.getString("entity"), item, spec.getString("orgfunc"))
                    : property(name, column, kind, spec.getString("entity"), item);
            if (property instanceof ComboProp && spec.containsKey("items")) {
                List<ValueMapItem> items = new ArrayList<>();
                for (Map.Entry<String, Object> i : spec.getJSONObject("items").entrySet()) {
                    items.add(new ValueMapItem(i.getKey(), new LocaleString(String.valueOf(i.getValue()))));
                }
                ((ComboProp) property).setComboItems(items);
            }
            property.setParent(type);
            type.getProperties().add(property);
        }
    }

    /** The property class of a field's kind. */
    private static DynamicProperty property(String name, String column, String kind, String refEntity, DynamicObjectType item) {
        switch (kind) {
            case "text":
                return new TextProp(name, column, kind, refEntity, item);
            case "multilang":
                return new MuliLangTextProp(name, column, kind, refEntity, item);
            case "int":
                return new IntegerProp(name, column, kind, refEntity, item);
            case "long":
                return new LongProp(name, column, kind, refEntity, item);
            case "decimal":
                return new DecimalProp(name, column, kind, refEntity, item);
            case "boolean":
                return new BooleanProp(name, column, kind, refEntity, item);
            case "date":
                return new DateProp(name, column, kind, refEntity, item);
            case "datetime":
                return new DateTimeProp(name, column, kind, refEntity, item);
            case "ref":
                return new BasedataProp(name, column, kind, refEntity, item);
            case "entry":
                return new EntryProp(name, column, kind, refEntity, item);
            case "combo":
                return new ComboProp(name, column, kind, refEntity, item);
            default:
                return new DynamicProperty(name, column, kind, refEntity, item);
        }
    }

    /** The operations of an entity's file, each with its key and, when "opnames" gives one, its name by language. */
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        List<Map<String, Object>> ops = new ArrayList<>();
        JSONObject file = Metadata.read(number);
        if (file == null || file.getJSONObject("operations") == null) {
            return ops;
        }
        JSONObject names = file.containsKey("opnames") ? file.getJSONObject("opnames") : new JSONObject();
        for (String key : file.getJSONObject("operations").keySet()) {
            Map<String, Object> op = new HashMap<>();
            op.put("key", key);
            if (names.containsKey(key)) {
                op.put("name", Collections.singletonMap(Lang.get().toString(), names.getString(key)));
            }
            ops.add(op);
        }
        return ops;
    }
}
