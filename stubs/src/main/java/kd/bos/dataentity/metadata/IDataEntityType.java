// Stand-in for the platform's IDataEntityType: the type of a data entity, its name and primary key.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    IDataEntityProperty getPrimaryKey();
}
