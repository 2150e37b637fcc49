// Stand-in for the platform's ISimpleProperty: a property kept in one column of its type's table.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    /** The column's java.sql.Types code. */
    int getDbType();
}
