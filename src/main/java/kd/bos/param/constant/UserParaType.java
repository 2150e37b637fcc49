package kd.bos.param.constant;

/**
 * The kinds of a user's own parameters of a form: its options, its list options and its grid options.
 */
public enum UserParaType {
    /**
     * getValue gives the number; the parameter tables store name() instead, e.g. "LIST".
     */
    OPTION(1), LIST(2), GRID(3);

    private final int value;

    UserParaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
