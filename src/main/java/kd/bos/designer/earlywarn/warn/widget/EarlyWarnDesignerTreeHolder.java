/*
 * Keeps the designer's tree of an early-warn object and its extensions as JSON in the page cache
 * and mirrors it into the tree_view control. Each change reads the whole tree from the cache,
 * edits that copy and writes it back through updateTreeDataNodeCache, which redraws the control
 * only when the visible tree differs from the one last drawn. A second entry holds the id of the
 * node being edited, set by focusNode. Deletion only flags nodes: they stay in the cached tree but
 * drop out of the display.
 */
package kd.bos.designer.earlywarn.warn.widget;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.earlywarn.kit.StringKit;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.isv.ISVService;
import kd.bos.metadata.earlywarn.warn.EarlyWarnMetadata;
import kd.bos.metadata.earlywarn.warn.EarlyWarnTemplate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.earlywarn.EarlyWarnMetaServicHelper;

/**
 * The designer's tree: an early-warn object and its extensions, kept in the page cache with the node being edited,
 * and shown in tree_view (nodes marked deleted are not shown).
 */
public class EarlyWarnDesignerTreeHolder {
    private static final String TREE = "tree_view";
    private static final String CACHE_ROOT = "tree_root";
    private static final String CACHE_CURRENT = "tree_current";
    /**
     * JSON of the TreeNode last drawn; comparing against it skips redrawing the control when a
     * change does not alter what is shown.
     */
    private static final String CACHE_SHOWN = "tree_shown";
    private final IFormView view;
    private final IPageCache pageCache;

    public EarlyWarnDesignerTreeHolder(IFormView view, IPageCache pageCache) {
        this.view = view;
        this.pageCache = pageCache;
    }

    /** Reads the objects of a master into the tree and edits the one of currentId (else the master); with no master,
     *  the tree is one new object. */
    public void buildTreeNodes(String masterId, String currentId) {
        WarnTreeDataNode root = null;
        if (StringKit.isBlank(masterId)) {
            EarlyWarnMetadata meta = new EarlyWarnMetadata();
            meta.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));
            // A new object is its own master, so a later load by masterId finds it.
            meta.setMasterId(meta.getId());
            meta.setIsv(ISVService.getISVInfo().getId());
            root = node(meta, true);
        } else {
            Map<String, WarnTreeDataNode> nodes = new LinkedHashMap<>();
            for (DynamicObject row : BusinessDataServiceHelper.load("warn_earlywarn", "id",
                    new QFilter[] {new QFilter("masterid", "=", masterId)})) {
                EarlyWarnMetadata meta = EarlyWarnMetaServicHelper.loadMetaById(row.getString("id"), false);
                nodes.put(meta.getId(), node(meta, false));
            }
            // Nodes are linked only after every row is loaded, so a child may come before its
            // parent. A node whose parent id is not among the loaded objects is taken as the root.
            for (WarnTreeDataNode node : nodes.values()) {
                WarnTreeDataNode parent = nodes.get(node.getParentId());
                if (parent != null) {
                    parent.getChildren().add(node);
                } else {
                    root = node;
                }
            }
        }
        // Dropping the last-drawn JSON makes the next update redraw the control even if the
        // rebuilt tree looks the same.
        pageCache.remove(CACHE_SHOWN);
        updateTreeDataNodeCache(root);
        // An id not found in the tree falls back to the root.
        focusNode(root.findById(currentId) == null ? root.getId() : currentId);
    }

    private static WarnTreeDataNode node(EarlyWarnMetadata meta, boolean isNew) {
        String isv = ISVService.getISVInfo().getId();
        WarnTreeDataNode node = new WarnTreeDataNode();
        node.setId(meta.getId());
        node.setParentId(meta.getParentId());
        node.setName(meta.getName() == null ? "" : meta.getName().getLocaleValue());
        node.setFormName(meta.getName());
        node.setDesignJson(WarnTreeDataNode.buildDesignJson(new EarlyWarnTemplate(), meta, meta.getIsv()));
        node.setNew(isNew);
        // A node can be modified when its object has no developer or the same developer as the
        // current one.
        node.setCanModify(StringKit.isBlank(meta.getIsv()) || meta.getIsv().equals(isv));
        return node;
    }

    public WarnTreeDataNode getRootTreeNode() {
        return SerializationUtils.fromJsonString(pageCache.get(CACHE_ROOT), WarnTreeDataNode.class);
    }

    public String getCurrentTreeNodeId() {
        return pageCache.get(CACHE_CURRENT);
    }

    /** Makes a node the one edited. */
    public void focusNode(String nodeId) {
        pageCache.put(CACHE_CURRENT, nodeId);
        TreeView tree = view.getControl(TREE);
        // The node is looked up in the cached tree, so the tree must already have been stored by
        // updateTreeDataNodeCache.
        tree.focusNode(treeNode(getRootTreeNode().findById(nodeId)));
    }

    /** Marks a node and its extensions deleted; they leave the database with the next save. */
    public void deleteNode(String nodeId) {
        WarnTreeDataNode root = getRootTreeNode();
        // Writing the flags back removes the deleted branch from the display; the current node id
        // is left unchanged.
        for (WarnTreeDataNode node : root.findById(nodeId).getAllChildNodes()) {
            node.setDeleted(true);
        }
        updateTreeDataNodeCache(root);
    }

    /** Adds a new extension under a node, <number>_extend, by the current developer, and edits it. */
    public WarnTreeDataNode extendNode(WarnTreeDataNode node) {
        // Works on the cached copy of the node, so only the id of the node passed in is used, and
        // the new child is added to the tree that gets stored.
        WarnTreeDataNode root = getRootTreeNode();
        WarnTreeDataNode parent = root.findById(node.getId());
        EarlyWarnMetadata meta = parent.deserialize();
        meta.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));
        // For example, number W01 gives W01_extend, and extending that extension gives
        // W01_extend_extend.
        meta.setNumber(meta.getNumber() + "_extend");
        meta.setParentId(parent.getId());
        meta.setIsv(ISVService.getISVInfo().getId());
        // The name is a plain LocaleString of the parent's display name.
        meta.setName(new LocaleString(parent.getName()));
        WarnTreeDataNode extension = node(meta, true);
        parent.getChildren().add(extension);
        updateTreeDataNodeCache(root);
        focusNode(extension.getId());
        return extension;
    }

    /** Keeps the tree in the page; the tree control shows it again when it looks different. */
    public void updateTreeDataNodeCache(WarnTreeDataNode root) {
        // The full tree, deleted nodes included, is stored; only the display form is compared.
        pageCache.put(CACHE_ROOT, SerializationUtils.toJsonString(root));
        TreeNode shown = treeNode(root);
        String text = SerializationUtils.toJsonString(shown);
        if (!text.equals(pageCache.get(CACHE_SHOWN))) {
            pageCache.put(CACHE_SHOWN, text);
            TreeView tree = view.getControl(TREE);
            // The whole tree is cleared and added again rather than patched node by node.
            tree.deleteAllNodes();
            tree.addNode(shown);
        }
    }

    private static TreeNode treeNode(WarnTreeDataNode node) {
        TreeNode treeNode = new TreeNode(StringKit.toSafeString(node.getParentId()), node.getId(),
                node.getNumber() + " " + node.getName());
        for (WarnTreeDataNode child : node.getChildren()) {
            // Skipping a deleted child also skips its whole subtree, even if a descendant is not
            // flagged.
            if (!child.isDeleted()) {
                treeNode.addChild(treeNode(child));
            }
        }
        return treeNode;
    }
}
