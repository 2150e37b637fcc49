package kd.bos.entity.earlywarn.warn.events;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The rows of one group of a merged message, and the field they were grouped by.
 */
public class CustomReceiversArgs {
    private final DynamicObjectCollection groupData;
    private final String groupField;

    /**
     * The rows are held as given. groupField names the field that the group's rows share.
     */
    public CustomReceiversArgs(DynamicObjectCollection groupData, String groupField) {
        this.groupData = groupData;
        this.groupField = groupField;
    }

    public DynamicObjectCollection getGroupData() {
        return groupData;
    }

    public String getGroupField() {
        return groupField;
    }
}
