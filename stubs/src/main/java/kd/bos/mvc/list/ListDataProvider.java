// Stand-in for the platform's ListDataProvider: a page of the list's entity rows that pass the list's filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ListDataProvider {
    private MainEntityType entityType;
    private List<QFilter> filters;
    private String orderByExpr;
    private final QueryResult queryResult = new QueryResult();

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setQFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.load(entityType.getName(), filters.toArray(new QFilter[0]));
        Store.sort(rows, orderByExpr);
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
        queryResult.setDataCount(rows.size());
        queryResult.setCollection(page);
        return page;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    /** The order of the rows, "field [asc|desc], ...", as the list's grid gives it. */
    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** The columns of the stand-in's list: every field of its entity. */
    public List<ListField> getListFields() {
        List<ListField> fields = new ArrayList<>();
        for (IDataEntityProperty p : entityType.getProperties()) {
            fields.add(new ListField(p.getName(), false));
        }
        return fields;
    }

    public List<ListField> getPKFields() {
        return Collections.singletonList(new ListField(entityType.getPrimaryKey().getName(), false));
    }

    /** The stand-in's user chooses nothing for a list, so an option changes nothing. */
    public void setListUserOption(ListUserOption option) {
    }
}
