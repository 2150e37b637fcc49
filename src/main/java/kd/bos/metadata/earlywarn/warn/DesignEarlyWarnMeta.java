package kd.bos.metadata.earlywarn.warn;

/**
 * An early-warn object as the designer keeps it: where it stands among its master's extensions, the developer (ISV)
 * who designs it, and the object itself as XML.
 */
public class DesignEarlyWarnMeta {
    private String id;
    /**
     * The ids are plain strings; convertFromDesignMeta copies them into EarlyWarnMetadata as they
     * stand, with no check.
     */
    private String masterId;
    private String parentId;
    private String bizAppId;
    private String isv;
    /**
     * For an extension this holds only what differs from its parent; without a parent it holds the
     * whole object.
     */
    private String dataXml;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getDataXml() {
        return dataXml;
    }

    public void setDataXml(String dataXml) {
        this.dataXml = dataXml;
    }
}
