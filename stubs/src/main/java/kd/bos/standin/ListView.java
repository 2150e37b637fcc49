// Stand-in for the platform's list view: an entity's rows through its ListDataProvider, a selection, and the list
// operations (new, modify, delete, refresh, disable) on the selected rows.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.filter.SchemeFilterView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements kd.bos.mvc.list.ListView {
    private static final int PAGE_SIZE = 10000;
    private final MainEntityType entityType;
    private final List<Object> selection = new ArrayList<>();
    private DynamicObjectCollection rows;
    private Object focusRow;
    private int maxPageSize = PAGE_SIZE;
    private String orderBy;
    private QFilter containerFilter;

    ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent, Metadata.read(listForm(parameter.getBillFormId())));
        this.entityType = Store.type(parameter.getBillFormId());
    }

    private static String listForm(String entity) {
        com.alibaba.fastjson.JSONObject file = Metadata.read(entity);
        return file == null ? null : file.getString("list");
    }

    @Override
    protected String entityNumber() {
        return entityType.getName();
    }

    @Override
    void open() {
        super.open();
        initFilterContainer();
        refresh();
    }

    private List<String> filterFields() {
        List<String> fields = new ArrayList<>();
        if (meta.getJSONArray("filters") != null) {
            fields.addAll(meta.getJSONArray("filters").toJavaList(String.class));
        }
        return fields;
    }

    /** The filter container over the fields the list form names ("filters"): its plug-ins hear filterContainerInit. */
    private void initFilterContainer() {
        List<FilterColumn> common = new ArrayList<>();
        List<FilterColumn> scheme = new ArrayList<>();
        for (String field : filterFields()) {
            String kind = entityType.getProperty(field).getKind();
            common.add("date".equals(kind) || "datetime".equals(kind) ? new CommonDateFilterColumn(field) : new FilterColumn(field));
            scheme.add(new SchemeFilterColumn(field));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(common,
                new FilterContainerInitEvent(this, new SchemeFilterView(scheme)));
        fireList(p -> p.filterContainerInit(args));
    }

    /** A user filters the list in its filter container; when the rows cannot be read the filter is not kept. */
    public void filter(QFilter filter) {
        if (!filterFields().contains(filter.getProperty())) {
            throw new IllegalArgumentException("the list has no filter on " + filter.getProperty());
        }
        QFilter old = containerFilter;
        containerFilter = filter;
        try {
            refresh();
        } catch (RuntimeException e) {
            containerFilter = old;
            throw e;
        }
    }

    public void setMaxPageSize(int maxPageSize) {
        this.maxPageSize = maxPageSize;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** Reads the rows again: beforeCreateListDataProvider, setFilter, the provider's page, then beforePackageData. */
    @Override
    public void refresh() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityType(entityType);
        SetFilterEvent filters = new SetFilterEvent(this,
                new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters()));
        if (containerFilter != null) {
            filters.getQFilters().add(containerFilter);
        }
        fireList(p -> p.setFilter(filters));
        provider.setQFilters(filters.getQFilters());
        provider.setOrderByExpr(orderBy);
        DynamicObjectCollection page = provider.getData(0, maxPageSize);
        fireList(p -> p.beforePackageData(new BeforePackageDataEvent(this, page)));
        rows = page;
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    public void select(Object... pks) {
        selection.clear();
        selection.addAll(Arrays.asList(pks));
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public Object getFocusRow() {
        return focusRow;
    }

    /** Focuses the row of a key (the runner gives keys as text) and gives its index. */
    private int focus(String pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(pk)) {
                focusRow = rows.get(i).getPkValue();
                return i;
            }
        }
        throw new IllegalArgumentException("the list shows no row " + pk);
    }

    /** A user double-clicks a row: the plug-ins hear listRowDoubleClick; unless one cancels, the row's form opens. */
    public void doubleClick(String pk) {
        focus(pk);
        ListRowClickEvent event = new ListRowClickEvent(this);
        fireList(p -> p.listRowDoubleClick(event));
        if (!event.isCancel()) {
            showBill(focusRow);
        }
    }

    /** A user clicks the hyperlink of a row: billListHyperLinkClick; unless one cancels, the row's form opens. */
    public void hyperLinkClick(String pk) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, focus(pk));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(focusRow);
        }
    }

    /** Opens the edit form of the entity, for a new row or for the row of pk; the plug-ins hear beforeShowBill. */
    private void showBill(Object pk) {
        BaseShowParameter edit = new BaseShowParameter();
        edit.setFormId(entityType.getName());
        edit.setPkId(pk);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, edit);
        fireList(p -> p.beforeShowBill(event));
        showForm(edit);
    }

    @Override
    protected void setGridValue(String grid, String field, int row, Object value) {
        rows.get(row).set(field, value);
        super.setGridValue(grid, field, row, value);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows();
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object pk : selection) {
            ListSelectedRow row = new ListSelectedRow(pk);
            for (DynamicObject shown : rows) {
                if (String.valueOf(shown.getPkValue()).equals(String.valueOf(pk))) {
                    row.setNumber(shown.getDataEntityType().getProperty("number") != null ? shown.getString("number") : null);
                    row.setName(shown.getDataEntityType().getProperty("name") != null ? shown.getString("name") : null);
                }
            }
            selected.add(row);
        }
        return selected;
    }

    /** A status operation is given the selected rows with their numbers and names. */
    @Override
    protected FormOperate operate(String kind, String operateKey) {
        return "disable".equals(kind) ? new StatusConvert(operateKey, selectedRows()) : super.operate(kind, operateKey);
    }

    @Override
    protected boolean execute(String kind, OperationResult result) {
        switch (kind) {
            case "new":
            case "modify":
                if ("modify".equals(kind) && selection.isEmpty()) {
                    throw new IllegalStateException("select a row to modify");
                }
                showBill("modify".equals(kind) ? selection.get(0) : null);
                return true;
            case "delete":
                if (selection.isEmpty()) {
                    throw new IllegalStateException("select the rows to delete");
                }
                Store.delete(entityType.getName(), selection.toArray());
                selection.clear();
                refresh();
                return true;
            case "refresh":
                refresh();
                return true;
            case "disable":
                for (DynamicObject bill : operationData()) {
                    if (!bill.getBoolean("enable")) {
                        result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(bill.getPkValue(), bill.getString("number") + "：数据已为禁用状态。"));
                        continue;
                    }
                    bill.set("enable", "0");
                    Store.save(new DynamicObject[] {bill});
                }
                refresh();
                return result.getAllErrorOrValidateInfo().isEmpty();
            default:
                return super.execute(kind, result);
        }
    }

    @Override
    String describe() {
        StringBuilder sb = new StringBuilder("list ").append(entityType.getName());
        if (!parameter.getCustomParams().isEmpty()) {
            sb.append(' ').append(parameter.getCustomParams());
        }
        if (!((ListShowParameter) parameter).getListFilterParameter().getQFilters().isEmpty()) {
            sb.append(" filter ").append(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        return sb.toString();
    }

    /** The list and its rows, one line a row. */
    @Override
    public List<String> state() {
        List<String> lines = new ArrayList<>();
        lines.add(describe() + ", " + rows.size() + " row(s), selected " + selection);
        for (DynamicObject row : rows) {
            StringBuilder sb = new StringBuilder("row ").append(row.getPkValue()).append(':');
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                if (!"id".equals(p.getName()) && !((DynamicProperty) p).isEntry()) {
                    sb.append(' ').append(p.getName()).append('=').append(display(row.get(p.getName())));
                }
            }
            lines.add(sb.toString());
        }
        return lines;
    }

    /** A list shown again reads its rows again. */
    @Override
    public void updateView() {
        refresh();
    }

    /** A user sorts the list, e.g. by "uname desc". */
    public void sort(String orderBy) {
        this.orderBy = orderBy;
        refresh();
    }

    /** A list that returns nothing given returns its selected rows, as a pick list does. */
    @Override
    public void returnDataToParent(Object data) {
        super.returnDataToParent(data == null ? getSelectedRows() : data);
    }

    /** The bills a list operation works on: the selected rows. */
    @Override
    DynamicObject[] operationData() {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : selection) {
            DynamicObject bill = Store.loadSingle(entityType.getName(), pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }
}
