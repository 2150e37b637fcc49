package kd.bos.metadata.earlywarn.warn;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.earlywarn.warn.EarlyWarnElement;

/**
 * The stored form of an early-warn object. An object extended by others is their master: an extension keeps the
 * master's id as its masterId and its parent's id as its parentId, and only a leaf is not extended further.
 */
public class EarlyWarnMetadata {
    /**
     * Starts as an empty element so id, number and name can be set at once. setWarnElement
     * replaces it, and those three values go with it.
     */
    private EarlyWarnElement warnElement = new EarlyWarnElement();
    private String masterId;
    private String parentId;
    private String bizAppId;
    /**
     * A new object counts as a leaf until something marks it as extended.
     */
    private boolean leaf = true;
    private String isv;

    public EarlyWarnElement getWarnElement() {
        return warnElement;
    }

    /**
     * A null element makes getId, getNumber, getName and their setters throw NullPointerException.
     */
    public void setWarnElement(EarlyWarnElement warnElement) {
        this.warnElement = warnElement;
    }

    /**
     * Id, number and name are kept out of JSON because they are already inside warnElement and
     * would otherwise be written twice.
     */
    @JSONField(serialize = false)
    public String getId() {
        return warnElement.getId();
    }

    public void setId(String id) {
        warnElement.setId(id);
    }

    @JSONField(serialize = false)
    public String getNumber() {
        return warnElement.getNumber();
    }

    public void setNumber(String number) {
        warnElement.setNumber(number);
    }

    @JSONField(serialize = false)
    public LocaleString getName() {
        return warnElement.getName();
    }

    public void setName(LocaleString name) {
        warnElement.setName(name);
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

    /** The developer (ISV) the object belongs to; blank for one anybody may change. */
    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    /** Takes the place among the extensions and the developer of a designed object (its content is the XML's). */
    public void convertFromDesignMeta(DesignEarlyWarnMeta designMeta) {
        // The id is stored in warnElement, so a later setWarnElement discards it.
        setId(designMeta.getId());
        setMasterId(designMeta.getMasterId());
        setParentId(designMeta.getParentId());
        setBizAppId(designMeta.getBizAppId());
        setIsv(designMeta.getIsv());
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }
}
