// Stand-in for the platform's FilterContainerInitArgs: a list's filter container as its plug-ins may change it.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {
    private final List<FilterColumn> commonFilterColumns;
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns, FilterContainerInitEvent event) {
        this.commonFilterColumns = commonFilterColumns;
        this.event = event;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }
}
