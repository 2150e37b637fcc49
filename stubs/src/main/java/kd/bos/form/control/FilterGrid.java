// Stand-in for the platform's FilterGrid: the filter rows a user sets on the fields of an entity.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.standin.Screen;

public class FilterGrid extends Control {
    private String entityNumber;
    private FilterCondition filterCondition = new FilterCondition();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
        Screen.show("filter grid " + key + " on " + entityNumber + ": " + this.filterCondition);
    }
}
