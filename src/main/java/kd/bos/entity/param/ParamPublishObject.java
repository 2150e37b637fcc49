package kd.bos.entity.param;

/**
 * A published parameter form: its id (the FPARAMID of its org parameters), the cloud or application it belongs to,
 * the form, and the ids of its fields under group control, comma-separated.
 */
public class ParamPublishObject {
    /**
     * Every field starts null, and no setter checks its argument.
     */
    private String id;
    private String cloudId;
    private String appId;
    private String formId;
    /**
     * This stays the raw comma-separated string. Nothing here splits or validates it, so an empty
     * or null value passes through unchanged.
     */
    private String selectedFields;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getSelectedFields() {
        return selectedFields;
    }

    public void setSelectedFields(String selectedFields) {
        this.selectedFields = selectedFields;
    }
}
