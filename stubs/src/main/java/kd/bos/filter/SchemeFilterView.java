// Stand-in for the platform's SchemeFilterView: the filter-scheme part of a list's filter container.
package kd.bos.filter;

import java.util.List;

public class SchemeFilterView {
    private final List<FilterColumn> filterColumns;

    public SchemeFilterView(List<FilterColumn> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }
}
