// Stand-in for the platform's list view: an entity's rows through its ListDataProvider, a selection, and the list
// operations (new, modify, delete, refresh) on the selected rows.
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
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;

public class ListView extends FormView {
    private static final int PAGE_SIZE = 10000;
    private final MainEntityType entityType;
    private final List<Object> selection = new ArrayList<>();
    private DynamicObjectCollection rows;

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
        refresh();
    }

    /** Reads the rows again: beforeCreateListDataProvider, the provider's page, then beforePackageData. */
    void refresh() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityType(entityType);
        provider.setQFilters(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        DynamicObjectCollection page = provider.getData(0, PAGE_SIZE);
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

    @Override
    protected ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object pk : selection) {
            selected.add(new ListSelectedRow(pk));
        }
        return selected;
    }

    @Override
    protected boolean execute(String kind) {
        switch (kind) {
            case "new":
            case "modify":
                BaseShowParameter edit = new BaseShowParameter();
                edit.setFormId(entityType.getName());
                if ("modify".equals(kind)) {
                    if (selection.isEmpty()) {
                        throw new IllegalStateException("select a row to modify");
                    }
                    edit.setPkId(selection.get(0));
                }
                showForm(edit);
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
            default:
                return super.execute(kind);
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
}
