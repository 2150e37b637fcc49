/*
 * Tree-node listener form plugin whose child-query handler has an empty body, so a query adds no
 * children.
 */
package kd.bos.form.plugin;

import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class BillParameterConsolePlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener {

    public void queryTreeNodeChildren(TreeNodeEvent e) {
    }
}
