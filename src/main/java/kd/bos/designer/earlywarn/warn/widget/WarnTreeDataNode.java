package kd.bos.designer.earlywarn.warn.widget;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.earlywarn.warn.DesignEarlyWarnMeta;
import kd.bos.metadata.earlywarn.warn.EarlyWarnMetadata;
import kd.bos.metadata.earlywarn.warn.EarlyWarnTemplate;

/**
 * A node of the designer's tree: an early-warn object (as the designer keeps it, in designJson), its extensions
 * under it, and whether it is new, changed or marked deleted since the last save.
 */
public class WarnTreeDataNode {
    private String id;
    private String parentId;
    private String number;
    private String name;
    private LocaleString formName;
    private String designJson;
    private boolean isNew;
    private boolean modified;
    private boolean deleted;
    /**
     * A node can be modified unless this is set to false.
     */
    private boolean canModify = true;
    private List<WarnTreeDataNode> children = new ArrayList<>();

    /** This node or one under it, by id; null for none. */
    public WarnTreeDataNode findById(String nodeId) {
        // Search is pre-order from this node, and the first match wins.
        for (WarnTreeDataNode node : getAllChildNodes()) {
            if (node.id.equals(nodeId)) {
                return node;
            }
        }
        return null;
    }

    /** The node not deleted that has a number; null for none. */
    public WarnTreeDataNode findByNumber(String nodeNumber) {
        for (WarnTreeDataNode node : getAllChildNodes()) {
            // nodeNumber must not be null. Deleted nodes are skipped, so a deleted node and a live
            // node may share a number.
            if (!node.deleted && nodeNumber.equals(node.number)) {
                return node;
            }
        }
        return null;
    }

    /** This node and all those under it. */
    @JSONField(serialize = false)
    public List<WarnTreeDataNode> getAllChildNodes() {
        // Pre-order: this node first, then each child's subtree in list order.
        List<WarnTreeDataNode> nodes = new ArrayList<>();
        nodes.add(this);
        for (WarnTreeDataNode child : children) {
            nodes.addAll(child.getAllChildNodes());
        }
        return nodes;
    }

    /** Whether no extension (not deleted) is under the node. */
    @JSONField(serialize = false)
    public boolean isLeaf() {
        // With no children this is true. A node whose extensions are all deleted also counts as a
        // leaf.
        return children.stream().allMatch(WarnTreeDataNode::isDeleted);
    }

    /**
     * Each call returns a new object from designJson. Changes to it reach the node only through
     * setDesignJson.
     */
    public EarlyWarnMetadata deserialize() {
        DesignEarlyWarnMeta designMeta = getDesignMeta();
        EarlyWarnMetadata meta = new EarlyWarnTemplate().getMetadata(designMeta.getDataXml(), null);
        meta.convertFromDesignMeta(designMeta);
        return meta;
    }

    /**
     * serialize=false keeps the parsed form out of the JSON next to designJson.
     */
    @JSONField(serialize = false)
    public DesignEarlyWarnMeta getDesignMeta() {
        return SerializationUtils.fromJsonString(designJson, DesignEarlyWarnMeta.class);
    }

    /** The designer's form of an object, designed by a developer (ISV). */
    public static String buildDesignJson(EarlyWarnTemplate template, EarlyWarnMetadata meta, String isvId) {
        DesignEarlyWarnMeta designMeta = new DesignEarlyWarnMeta();
        designMeta.setId(meta.getId());
        designMeta.setMasterId(meta.getMasterId());
        designMeta.setParentId(meta.getParentId());
        designMeta.setBizAppId(meta.getBizAppId());
        // The ISV comes from the argument, not from meta.
        designMeta.setIsv(isvId);
        designMeta.setDataXml(template.buildDiffXml(meta, null, false));
        return SerializationUtils.toJsonString(designMeta);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getFormName() {
        return formName;
    }

    public void setFormName(LocaleString formName) {
        this.formName = formName;
    }

    public String getDesignJson() {
        return designJson;
    }

    /** Takes the object as the designer keeps it; the node's number follows. */
    public void setDesignJson(String designJson) {
        this.designJson = designJson;
        // This also runs when a node is read back from JSON, so number follows designJson. A null
        // designJson keeps the old number.
        this.number = designJson == null ? number : deserialize().getNumber();
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isCanModify() {
        return canModify;
    }

    public void setCanModify(boolean canModify) {
        this.canModify = canModify;
    }

    public List<WarnTreeDataNode> getChildren() {
        return children;
    }

    public void setChildren(List<WarnTreeDataNode> children) {
        this.children = children;
    }
}
