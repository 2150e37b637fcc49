// Stand-in for the platform's IDataEntityType: the type of a data entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
