// Stand-in for the platform's ORM: entity rows of the stand-in store, by key, by filter or as query rows.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public void insert(List<DynamicObject> objs) {
        Store.save(objs.toArray(new DynamicObject[0]));
    }

    public DynamicObject getById(String entityName, Object pk) {
        return Store.loadSingle(entityName, pk);
    }

    /** The rows of these keys that exist, in the order of the keys. */
    public DynamicObjectCollection getByIds(String entityName, List<?> pks) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(BusinessDataServiceHelper.loadFromCache(pks.toArray(), entityName).values());
        return rows;
    }

    public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Store.load(entityName, filters));
        return rows;
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    /** The selected fields of each entity that passes the filters (each entity once), the first top rows when top > 0. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top, Distinctable distinctable) {
        String[] fields = selectFields.split(",");
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, selectFields, filters)) {
            if (top > 0 && rows.size() == top) {
                break;
            }
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = row.get(fields[i].trim());
            }
            rows.add(values);
        }
        return new DataSet(rows);
    }
}
