// Stand-in for the platform's DataEntityCacheManager: the stand-in ORM keeps no cache of data entities, so there is
// nothing to remove.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityCacheManager {
    public DataEntityCacheManager(DynamicObjectType type) {
    }

    public void removeByPrimaryKey(Object[] pks) {
    }

    public void removeByDt() {
    }
}
