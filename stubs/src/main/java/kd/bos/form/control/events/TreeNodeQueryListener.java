// Stand-in for the platform's TreeNodeQueryListener: a node with children not yet loaded was expanded.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    default void queryTreeNodeChildren(TreeNodeEvent e) {
    }
}
