// Stand-in for the platform's DynamicSimpleProperty: a property of one value of a Java type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * A one-value property whose kind follows its Java type.
 */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private final Class<?> propertyType;
    private boolean primaryKey;
    private int dbType;

    /**
     * defaultValue is ignored; new objects get the kind's default (0 for Integer), unlike the
     * platform.
     */
    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, name == null ? null : "F" + name.toUpperCase(), kind(propertyType), null, null);
        this.propertyType = propertyType;
    }

    private static String kind(Class<?> type) {
        if (type == Integer.class || type == int.class) {
            return "int";
        }
        if (type == Long.class || type == long.class) {
            return "long";
        }
        if (type == BigDecimal.class) {
            return "decimal";
        }
        if (type == Boolean.class || type == boolean.class) {
            return "boolean";
        }
        return type != null && Date.class.isAssignableFrom(type) ? "datetime" : "text";
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }
}
