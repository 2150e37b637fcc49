// Stand-in for the platform's TreeView: its nodes, its focus node and the plug-ins that hear a node click.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.standin.Screen;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final Map<String, TreeNode> nodes = new HashMap<>();

    public static class TreeState {
        private Map<String, Object> focusNode;

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    /** Shows a node and those under it. */
    public void addNode(TreeNode node) {
        List<String> shown = new ArrayList<>();
        collect(node, shown);
        Screen.show("tree " + key + ": " + String.join(", ", shown));
    }

    private void collect(TreeNode node, List<String> shown) {
        nodes.put(node.getId(), node);
        shown.add(node.getId() + " " + node.getText());
        for (TreeNode child : node.getChildren()) {
            collect(child, shown);
        }
    }

    /** A user clicks a node: it becomes the focus node and the listeners hear treeNodeClick. */
    public void click(String nodeId) {
        TreeNode node = nodes.get(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("tree " + key + " has no node " + nodeId);
        }
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentid());
        focus.put("text", node.getText());
        treeState.focusNode = focus;
        for (TreeNodeClickListener listener : listeners) {
            listener.treeNodeClick(new TreeNodeEvent(this, node.getParentid(), nodeId));
        }
    }

    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /** Shows nodes (and those under them) in one line. */
    public void addNodes(List<TreeNode> list) {
        List<String> shown = new ArrayList<>();
        for (TreeNode node : list) {
            collect(node, shown);
        }
        if (!shown.isEmpty()) {
            Screen.show("tree " + key + ": " + String.join(", ", shown));
        }
    }

    public void focusNode(TreeNode node) {
        nodes.putIfAbsent(node.getId(), node);
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentid());
        focus.put("text", node.getText());
        treeState.focusNode = focus;
        Screen.show("tree " + key + " focus: " + node.getId() + " " + node.getText());
    }

    /** The client opens a node the code has loaded. */
    public void expand(String nodeId) {
    }

    /** A user expands a node: the listeners load its children. */
    public void queryChildren(String nodeId) {
        TreeNode node = nodes.get(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("tree " + key + " has no node " + nodeId);
        }
        for (TreeNodeQueryListener listener : queryListeners) {
            listener.queryTreeNodeChildren(new TreeNodeEvent(this, node.getParentid(), nodeId));
        }
    }
}
