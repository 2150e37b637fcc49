package kd.bos.param;

/**
 * The kinds of system parameters the parameter cache keeps apart: public ones, an application's org parameters,
 * and an application's org parameters read for many orgs at once.
 */
public enum ParameterType {
    /**
     * getType gives each kind's lower-case key, e.g. AppBatch gives "appbatch".
     */
    Public("public"), App("app"), AppBatch("appbatch");

    private final String type;

    ParameterType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
