// Stand-in for the platform's TreeNodeFilter: the platform hides clouds and applications not deployed; in the stand-in
// every one that is there is deployed, so the nodes stay as they are.
package kd.bos.svc.util;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeNodeFilter {
    public List<TreeNode> filterCloudTreeNode(List<TreeNode> nodes) {
        return nodes;
    }

    public List<TreeNode> filterAppTreeNode(List<TreeNode> nodes) {
        return nodes;
    }
}
