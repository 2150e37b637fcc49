// Stand-in for the platform's DynamicObjectCollection: the rows of an entry, or the rows of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection() {
    }

    /** The rows of type, the entry of parent (the stand-in keeps neither). */
    public DynamicObjectCollection(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object parent) {
    }
}
