package kd.bos.form.control.model;

/**
 * Whether a user's changes are tracked as revisions.
 */
public enum WebOfficeTrackingType {
    off(0), on(1);

    /**
     * Here the value equals the ordinal: off is 0, on is 1.
     */
    private final int value;

    WebOfficeTrackingType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
