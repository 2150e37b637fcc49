// Stand-in for the platform's FilterBuilder: turns a FilterCondition on an entity into a QFilter.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreInvalid) {
        this.condition = condition;
    }

    /** Builds the filter: the rows joined with and; none gives no filter. */
    public void buildFilter(boolean ignoreInvalid) {
        filter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            QFilter next = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            filter = filter == null ? next : filter.and(next);
        }
    }

    public QFilter getQFilter() {
        return filter;
    }

    public String getFilterStringDesc() {
        List<String> rows = new ArrayList<>();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            rows.add(row.getFieldName() + " " + row.getCompareType() + " " + row.getValue());
        }
        return String.join(" and ", rows);
    }
}
