// Stand-in for the platform's IDataEntityProperty.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The column the property is kept in. */
    String getAlias();

    /** The type (entity or entry) the property belongs to. */
    IDataEntityType getParent();
}
