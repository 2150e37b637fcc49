// Stand-in for the platform's DynamicObject: a map-backed data entity typed by its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.standin.Store;

/**
 * Map-backed entity keyed by lower-cased property names; reading a property the type lacks gives
 * null here, while the platform throws ORMDesignException.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            values.put(dp.getName().toLowerCase(), dp.isEntry() ? new DynamicObjectCollection(dp.getItemType(), this) : dp.defaultValue());
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** A name with dots follows references (and the first row of an entry); a reference kept as a key is loaded. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                head = ((DynamicObjectCollection) head).isEmpty() ? null : ((DynamicObjectCollection) head).get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        String key = name.toLowerCase();
        if (key.endsWith("_id") && type.getProperty(key) == null && type.getProperty(key.substring(0, key.length() - 3)) != null) {
            return getRaw(key.substring(0, key.length() - 3));
        }
        Object v = values.get(key);
        DynamicProperty p = type.getProperty(key);
        if (p != null && p.isRef() && v != null && !(v instanceof DynamicObject)) {
            DynamicObject ref = Store.loadSingle(p.getRefEntity(), v);
            if (ref != null) {
                values.put(key, ref);
            }
            return ref;
        }
        return v;
    }

    /** The value as it is kept, a reference as its key, without loading anything. */
    public Object getRaw(String name) {
        Object v = values.get(name.toLowerCase());
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public void set(String name, Object value) {
        // An unknown property throws IllegalArgumentException in this stub rather than the
        // platform's ORMDesignException.
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("property " + name + " is not in " + type.getName());
        }
        values.put(p.getName().toLowerCase(), p.convert(value));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v == null || v.toString().trim().isEmpty() ? 0 : new BigDecimal(v.toString().trim()).longValue();
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public java.util.Date getDate(String name) {
        return (java.util.Date) get(name);
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * Each call builds a new LocaleString from the value, so setting text on it leaves the entity
     * unchanged; the platform gives the stored object.
     */
    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null ? null : new LocaleString(v.toString());
    }
}
