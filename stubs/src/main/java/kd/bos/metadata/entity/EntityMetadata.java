// Stand-in for the platform's EntityMetadata: an entity's design metadata from its file: fields with key, id
// ("id", else the key), caption ("caption", else the key) and default ("default"), a time range ("timerange") with its
// start and end fields, and a parameter form's type.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.VarcharProp;

public class EntityMetadata {
    private final String key;
    private final String parameterType;
    private final List<Field<?>> fields = new ArrayList<>();

    public EntityMetadata(String key, JSONObject file) {
        this.key = key;
        this.parameterType = file.getString("parameterType");
        JSONObject declared = file.getJSONObject("fields");
        if (declared != null) {
            for (Map.Entry<String, Object> f : declared.entrySet()) {
                JSONObject spec = f.getValue() instanceof JSONObject ? (JSONObject) f.getValue() : new JSONObject();
                String id = spec.containsKey("id") ? spec.getString("id") : f.getKey();
                LocaleString name = new LocaleString(spec.containsKey("caption") ? spec.getString("caption") : f.getKey());
                fields.add("timerange".equals(spec.getString("type"))
                        ? new TimeRangeField(f.getKey(), id, name, spec.getString("start"), spec.getString("end"))
                        : new Field<Object>(f.getKey(), id, name, spec.get("default")));
            }
        }
    }

    /** bill, billtype, option, listoption, gridoption, cloud, application or public; null for an entity that is no parameter form. */
    public String getParameterType() {
        return parameterType;
    }

    public List<Field<?>> getFields() {
        return fields;
    }

    public Field<?> getFieldByKey(String fieldKey) {
        for (Field<?> f : fields) {
            if (f.getKey().equalsIgnoreCase(fieldKey)) {
                return f;
            }
        }
        return null;
    }

    public Field<?> getFieldById(String id) {
        for (Field<?> f : fields) {
            if (f.getId().equals(id)) {
                return f;
            }
        }
        return null;
    }

    public String getDBRouteKey() {
        return EntityMetadataCache.getDataEntityType(key).getDBRouteKey();
    }

    /** The main entity (a BillEntity: its table, key column and key type, 0 text or 1 number), then the entries. */
    public List<Entity<?, ?>> getEntitys() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(key);
        List<Entity<?, ?>> entities = new ArrayList<>();
        entities.add(new BillEntity(type.getAlias(), type.getPrimaryKey().getAlias(), type.getPrimaryKey() instanceof VarcharProp ? 0 : 1));
        for (IDataEntityProperty p : type.getProperties()) {
            if (((DynamicProperty) p).isEntry()) {
                entities.add(new Entity<Object, Object>(((DynamicProperty) p).getItemType().getAlias()));
            }
        }
        return entities;
    }
}
