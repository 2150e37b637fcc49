// Stand-in for the platform's TreeNode: a node of a tree control and the nodes under it.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

public class TreeNode {
    private final String parentid;
    private final String id;
    private final String text;
    private final List<TreeNode> children = new ArrayList<>();

    @JSONCreator
    public TreeNode(@JSONField(name = "parentid") String parentid, @JSONField(name = "id") String id,
            @JSONField(name = "text") String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    private String longNumber;

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public void setChildren(List<TreeNode> children) {
        this.children.clear();
        this.children.addAll(children);
    }
}
