// Stand-in for the platform's ISimpleProperty: a property that holds one value.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    Class<?> getPropertyType();

    /** The column's java.sql.Types code. */
    int getDbType();
}
