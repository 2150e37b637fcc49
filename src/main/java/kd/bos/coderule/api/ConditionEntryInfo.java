package kd.bos.coderule.api;

/**
 * 适用条件: the rule applies when the property has the value.
 */
public class ConditionEntryInfo {
    /**
     * Each entry holds one property and one value. A rule keeps a list of these in its
     * conditionEntry.
     */
    private String property;
    private String propertyValue;

    public void setProperty(String property) {
        this.property = property;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }
}
