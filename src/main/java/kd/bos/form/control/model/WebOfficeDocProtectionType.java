package kd.bos.form.control.model;

/**
 * What a protected document still allows: nothing (read only), revisions, comments or form fields.
 */
public enum WebOfficeDocProtectionType {
    readOnly(1), revisions(2), comments(3), forms(4);

    /**
     * The number sent for each kind; readOnly is 1, not its ordinal 0.
     */
    private final int value;

    WebOfficeDocProtectionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
