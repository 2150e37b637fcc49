package kd.bos.form.control.model;

/**
 * Where merged documents go: at a bookmark, at the start or at the end of the document.
 */
public enum WebOfficeMergeType {
    bookmark(1), start(2), end(3);

    /**
     * The number sent for each place; bookmark is 1, not its ordinal 0.
     */
    private final int value;

    WebOfficeMergeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
