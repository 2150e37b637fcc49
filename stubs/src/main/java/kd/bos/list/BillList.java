// Stand-in for the platform's BillList: the grid of a list form, over the list's rows and selection.
package kd.bos.list;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.standin.ListView;

public class BillList extends AbstractGrid {
    /** The list the grid shows: the list form's own, or the one a form embeds under the grid's key. */
    private ListView list() {
        return view instanceof ListView ? (ListView) view : ((kd.bos.standin.FormView) view).embeddedList(key);
    }

    public Object getFocusRowPkId() {
        return list().getFocusRow();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return new ListSelectedRow(list().getFocusRow());
    }

    public MainEntityType getEntityType() {
        return list().getEntityType();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public void clearSelection() {
        list().select();
    }

    public void refresh() {
        list().refresh();
    }

    public void refreshData() {
        list().refresh();
    }

    /** The most rows a page shows. */
    public void setMaxPageSize(int maxPageSize) {
        list().setMaxPageSize(maxPageSize);
    }

    public void setOrderBy(String orderBy) {
        list().setOrderBy(orderBy);
    }
}
