// Stand-in for the platform's ORM: entity rows of the stand-in store, by key, by filter or as query rows.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.Distinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Store.load(entityName, filters).size();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, -1);
    }

    /**
     * The selected fields ("field", "a.b" through references, "field alias" or a quoted constant with its alias) of
     * the rows that pass the filters, in the order given, from start, at most limit rows (all when limit is -1).
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int start, int limit) {
        List<DynamicObject> rows = Store.load(entityName, filters);
        Store.sort(rows, orderBys);
        int from = Math.min(start, rows.size());
        rows = rows.subList(from, limit < 0 ? rows.size() : Math.min(from + limit, rows.size()));
        String[] items = selectFields.split(",");
        String[] labels = new String[items.length];
        String[] exprs = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            String item = items[i].trim();
            int space = item.lastIndexOf(' ');
            exprs[i] = space < 0 ? item : item.substring(0, space).trim();
            labels[i] = space < 0 ? item : item.substring(space + 1);
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] v = new Object[items.length];
            for (int i = 0; i < items.length; i++) {
                Object value = exprs[i].startsWith("'") ? exprs[i].replace("'", "") : row.get(exprs[i]);
                v[i] = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            }
            values.add(v);
        }
        return new DataSet(new RowMeta(labels, null), values);
    }

    /** The stand-in reads every entity's type from its metadata file, so a type given here changes nothing. */
    public void setDataEntityType(String entityName, MainEntityType type) {
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, selectFields, filters);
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

    /** The first top rows (all when top is not above 0); the store keeps each entity once, so they are distinct. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top, Distinctable distinctable) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, top > 0 ? top : -1);
    }
}
