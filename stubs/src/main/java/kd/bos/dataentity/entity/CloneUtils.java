// Stand-in for the platform's CloneUtils: a deep copy of a data entity, its entries included.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /** Every property of the stand-in is kept in the database, so onlyDbProperty leaves none out. */
    public Object clone(Object dataEntity) {
        DynamicObject source = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty ip : source.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isEntry()) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    rows.add((DynamicObject) clone(row));
                }
            } else if (!(clearPrimaryKeyValue && "id".equals(p.getName()))) {
                copy.set(p.getName(), source.getRaw(p.getName()));
            }
        }
        copy.getDataEntityState().setFromDatabase(source.getDataEntityState().getFromDatabase() && !clearPrimaryKeyValue);
        return copy;
    }
}
