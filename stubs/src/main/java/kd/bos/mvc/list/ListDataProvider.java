// Stand-in for the platform's ListDataProvider: a page of the list's entity rows that pass the list's filters.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ListDataProvider {
    private MainEntityType entityType;
    private List<QFilter> filters;

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setQFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.load(entityType.getName(), filters.toArray(new QFilter[0]));
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
        return page;
    }

    private String orderByExpr;

    /** The order the user sorted the list by, e.g. "uname desc"; null when unsorted. */
    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }
}
