package kd.bos.entity.earlywarn.warnschedule;

import kd.bos.entity.filter.FilterCondition;

/**
 * The condition the rows of the data source must meet to be warned of.
 */
public class WarnCondition {
    /**
     * Starts as an empty filter condition, so the getter returns an object until it is replaced.
     */
    private FilterCondition filterCondition = new FilterCondition();

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
