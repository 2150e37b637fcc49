// Stand-in for the platform's DynamicObjectType: an entity's (or an entry's) name, table and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Keeps an entity's name, table and properties.
 */
public class DynamicObjectType implements IDataEntityType {
    private String name;
    private final String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The table the rows are kept in; null for a type without one. */
    public String getAlias() {
        return alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /**
     * Looks up a property named id and ignores setPrimaryKey flags; the platform gives the
     * property registered as key.
     */
    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    public void setName(String name) {
        this.name = name;
    }

    public DynamicProperty registerSimpleProperty(DynamicSimpleProperty property) {
        properties.add(property);
        return property;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.add(property);
    }
}
