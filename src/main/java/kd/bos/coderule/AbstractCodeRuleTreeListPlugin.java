/*
 * Narrows a list of code rules by a tree of applications and business objects. The tree is rebuilt
 * in afterBindData; a click stores the clicked node's id in the page cache under one key and
 * refreshes the list, and setFilter reads that id back to add its filter. The page cache is the
 * only state the click and the filter share.
 */
package kd.bos.coderule;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 编码规则树形列表: the applications and their business objects in the tree "subsystemtree", and the rule list
 * "billlistap" limited to the node clicked. Node ids are "<level>_split_<id>": 1 all, 2 an application, 3 a business
 * object.
 */
public abstract class AbstractCodeRuleTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    private static final String TREE = "subsystemtree";
    private static final String SPLIT = "_split_";
    private static final String FOCUS_NODE = "coderule_focus_node";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getControl(TREE);
        // Registered here so that node clicks reach treeNodeClick.
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Level 1 matches neither branch of setFilter, so picking the root adds no filter and
        // shows every rule.
        TreeNode root = new TreeNode(null, "1" + SPLIT + "all", ResManager.loadKDString("全部", "AbstractCodeRuleTreeListPlugin_0", "bos-coderule"));
        Map<String, TreeNode> apps = new LinkedHashMap<>();
        for (DynamicObject app : BusinessDataServiceHelper.load("bos_devportal_bizapp", "id, name", null)) {
            TreeNode node = new TreeNode(root.getId(), "2" + SPLIT + app.getPkValue(), app.getString("name"));
            // Keyed by the id as text so that business objects can find their application through
            // bizappid.
            apps.put(String.valueOf(app.getPkValue()), node);
            root.addChild(node);
        }
        for (DynamicObject object : BusinessDataServiceHelper.load("bos_objecttype", "id, name, bizappid", null)) {
            // A business object whose application was not among those loaded gets no node.
            TreeNode app = apps.get(String.valueOf(object.getRaw("bizappid")));
            if (app != null) {
                app.addChild(new TreeNode(app.getId(), "3" + SPLIT + object.getPkValue(), object.getString("name")));
            }
        }
        TreeView tree = getControl(TREE);
        tree.addNode(root);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        getPageCache().put(FOCUS_NODE, String.valueOf(e.getNodeId()));
        BillList billList = getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    /** An application shows the rules of its business objects, a business object its own rules. */
    @Override
    public void setFilter(SetFilterEvent e) {
        String node = getPageCache().get(FOCUS_NODE);
        // A limit of 2 keeps the id whole even if it holds the separator; e.g. "3_split_abc" gives
        // level "3" and id "abc". Before any click the cached node is null and no filter is added.
        String[] levelAndId = node == null ? new String[0] : node.split(SPLIT, 2);
        if (levelAndId.length < 2) {
            return;
        }
        if ("2".equals(levelAndId[0])) {
            e.getQFilters().add(new QFilter("bizobjectid.bizappid", "=", levelAndId[1]));
        } else if ("3".equals(levelAndId[0])) {
            e.getQFilters().add(new QFilter("bizobjectid", "=", levelAndId[1]));
        }
    }
}
