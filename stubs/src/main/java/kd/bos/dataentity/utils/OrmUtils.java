// Stand-in for the platform's OrmUtils: the entity type of a plain Java class, read from its annotations.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class OrmUtils {
    public static IDataEntityType getDataEntityType(Class<?> cls) {
        return new DataEntityType(cls);
    }
}
