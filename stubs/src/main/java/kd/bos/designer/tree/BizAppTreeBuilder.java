// Stand-in for the platform's BizAppTreeBuilder: the tree of clouds (bos_devportal_bizcloud) and their applications
// (bos_devportal_bizapp); applications without a cloud are left out. The stand-in has no extension applications, so
// each application's list of them is empty.
package kd.bos.designer.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BizAppTreeBuilder {
    private boolean runtime;
    private TreeNode rootNode;
    private Map<String, Collection<String>> appExtIds = new HashMap<>();

    public boolean isRuntime() {
        return runtime;
    }

    public void setRuntime(boolean runtime) {
        this.runtime = runtime;
    }

    /** Builds the tree: a root, a node for each cloud (data "cloud"), under it its applications (data "app"). */
    public TreeNode buildTree() {
        rootNode = new TreeNode("", "root", "");
        for (DynamicObject cloud : Store.load("bos_devportal_bizcloud", null)) {
            TreeNode cloudNode = node(rootNode, cloud, "cloud");
            for (DynamicObject app : Store.load("bos_devportal_bizapp", new QFilter[] {new QFilter("bizcloud", "=", cloud.getPkValue())})) {
                node(cloudNode, app, "app");
                appExtIds.put((String) app.getPkValue(), new ArrayList<>());
            }
        }
        return rootNode;
    }

    private static TreeNode node(TreeNode parent, DynamicObject row, String data) {
        TreeNode node = new TreeNode(parent.getId(), (String) row.getPkValue(), row.getString("name"));
        node.setData(data);
        parent.addChild(node);
        return node;
    }

    public TreeNode getRootNode() {
        return rootNode;
    }

    public void setRootNode(TreeNode rootNode) {
        this.rootNode = rootNode;
    }

    public Map<String, Collection<String>> getAppExtIds() {
        return appExtIds;
    }

    public void setAppExtIds(Map<String, Collection<String>> appExtIds) {
        this.appExtIds = appExtIds;
    }
}
