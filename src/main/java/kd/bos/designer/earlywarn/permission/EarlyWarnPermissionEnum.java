/*
 * Each early-warning action carries the permission item string that EarlyWarnPermission passes to
 * the permission check.
 */
package kd.bos.designer.earlywarn.permission;

/**
 * The permission items of the early-warning forms.
 */
public enum EarlyWarnPermissionEnum {
    /**
     * MODIFY and DELETE carry item ids rather than words; all strings are passed on exactly as
     * written.
     */
    SAVE("save"), NEW("new"), COPY("copy"), MANUAL("manual"), MODIFY("4715a0df000000ac"), DELETE("4715e1f1000000ac"),
    EXTEND("extend");

    private final String permItem;

    EarlyWarnPermissionEnum(String permItem) {
        this.permItem = permItem;
    }

    public String getPermItem() {
        return permItem;
    }
}
