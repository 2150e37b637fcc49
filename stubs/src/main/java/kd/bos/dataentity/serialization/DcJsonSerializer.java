// Stand-in for the platform's DcJsonSerializer: a data entity as JSON, {"_Type_": <entity>, <field>: <value>, ...},
// an entry as a list of rows; a value equal to the base's is left out unless default values are written, and so is
// a primary key not yet given.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    /** The stand-in's objects have no update functions to call. */
    public void setCallUpdateFuncWhenCreated(boolean callUpdateFuncWhenCreated) {
    }

    public String serializeToString(Object data, Object base) {
        Map<String, Object> json = values((DynamicObject) data, (DynamicObject) base);
        json.put("_Type_", binder.getType().getName());
        return JSON.toJSONString(json);
    }

    private Map<String, Object> values(DynamicObject data, DynamicObject base) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("_Type_", null);
        for (IDataEntityProperty ip : data.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isEntry()) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : data.getDynamicObjectCollection(p.getName())) {
                    Map<String, Object> r = values(row, null);
                    r.remove("_Type_");
                    rows.add(r);
                }
                json.put(p.getName(), rows);
            } else if (p == data.getDataEntityType().getPrimaryKey() && kd.bos.standin.Store.isEmpty(data.getPkValue())) {
                continue;
            } else if (base == null || binder.isSerializeDefaultValue() || !Objects.equals(data.getRaw(p.getName()), base.getRaw(p.getName()))) {
                json.put(p.getName(), data.getRaw(p.getName()));
            }
        }
        return json;
    }
}
