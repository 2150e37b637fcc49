/*
 * Keeps the list of signature schemes for a designer page. Each scheme ties a bill form number to
 * its signature fields, its sign operations and its verify operations, and a tree of clouds and
 * business apps filters the schemes shown in the grid. When the page is created, every scheme is
 * read from T_BD_SIGNSCHEME and form names come from the metadata database. The list lives both in
 * the field _allScheme and as JSON in the page cache, and the serialized tree builder is kept
 * under "nodes". Toolbar operations open a modal edit form, and its close callback saves the
 * scheme, creates or extends the bill's "_SN" signature table, writes the bill parameter, and only
 * then updates the cache and the grid row. Delete asks for confirmation and then removes the rows
 * from the database, the grid and the cache.
 */
package kd.bos.designer.ca;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ca.SignService;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlObject;
import kd.bos.designer.tree.BizAppTreeBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ca.SignScheme;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterWriter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.util.TreeNodeFilter;

/**
 * The plugin registers itself as the listener for tree clicks, grid row clicks, grid hyperlinks
 * and the search box in initialize. Many of the key constants below are also written as string
 * literals in the methods, so renaming a control key means changing both places.
 */
public class SignSchemeListPlugin extends AbstractFormPlugin implements TreeNodeClickListener, RowClickEventListener, SearchEnterListener, HyperLinkClickListener {
   private static final String KEY_TREE_VIEW = "treeviewap";
   private static final String KEY_NEW = "new";
   private static final String KEY_MODIFY = "modify";
   private static final String KEY_DELETE = "delete";
   private static final String KEY_BTN_ORG = "btn_org";
   private static final String KEY_BTN_FILTER = "btn_filter";
   protected static final String Key_FormNumber = "formnumber";
   private static final String KEY_FORM_NAME = "formname";
   protected static final String Key_FID = "fid";
   protected static final String Key_Signs = "signs";
   protected static final String Key_SignField = "signfield";
   protected static final String Key_SignOperate = "signoperate";
   protected static final String Key_VerifyOperate = "verifyoperate";
   protected static final String Key_SignFieldDesc = "signfielddesc";
   protected static final String Key_SignOperateDesc = "signoperatedesc";
   protected static final String Key_VerifyOperateDesc = "verifyoperatedesc";
   private static final String KEY_ENTRY_ENTITY = "entryentity";
   private static final String KEY_SEARCH_SCHEME = "searchscheme";
   protected static final String Key_ORG = "FOrgID";
   protected static final String FSIGN_FIELD = "fsignfield";
   protected static final String Key_ORGID = "orgid";
   private static final String SCHEME_ENTITY = "sign_scheme";
   private static final String FORM_ID_NEW_SCHEME = "bd_signfieldedit";
   private static final String FORM_ID_ORG = "bos_signscheme_org";
   private static final String FORM_ID_FILTER = "bos_signscheme_filter";
   /**
    * Page cache keys: the scheme list as JSON, the serialized BizAppTreeBuilder, and the id of the
    * tree node the user last clicked.
    */
   private static final String CACHE_ID_SIGN_SCHEME = "SignSchemes";
   private static final String CACHE_ID_TREE_NODES = "nodes";
   private static final String CACHE_ID_CURR_NODE = "currnode";
   public static final String ParamKey_FormObject = "formobject";
   private static final String PARAM_KEY_IS_ENABLE_SIGN_ORG = "isenablesignorg";
   private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
   private static final String PROJECT_NAME = "bos-ca";
   private static final String FCLEAR_TEXT = "FClearText";
   private static final String FSIGN_TEXT = "FSignText";
   private static final String FUSER_ID = "FuserId";
   private static Log log = LogFactory.getLog(SignSchemeListPlugin.class);
   /**
    * In-memory copy of the scheme list. getSchemeCache fills it from the page cache only while it
    * is null, and putSchemeCache replaces it together with the page cache entry.
    */
   private List<SignScheme> _allScheme;

   public void initialize() {
      super.initialize();
      ILicenseService service = (ILicenseService)ServiceFactory.getService(ILicenseService.class);
      // A license mode type of 1 hides the organization button. Any other value leaves the button
      // visible.
      int modelType = service.getModeType();
      if (modelType == 1) {
         this.getView().setVisible(false, new String[]{"btn_org"});
      }

      TreeView tView = this.getControl("treeviewap");
      tView.addTreeNodeClickListener(this);
      // Only the organization and filter buttons of "tbar_main" are handled in itemClick. The new,
      // modify and delete buttons arrive as operations in afterDoOperation.
      this.addItemClickListeners(new String[]{"tbar_main"});
      EntryGrid grid = this.getView().getControl("entryentity");
      grid.addRowClickListener(this);
      grid.addHyperClickListener(this);
      Search search = this.getControl("searchscheme");
      search.addEnterListener(this);
   }

   /**
    * Drops the cached scheme list when the form closes. The "nodes" and "currnode" entries are
    * left in the page cache.
    */
   public void beforeClosed(BeforeClosedEvent e) {
      super.beforeClosed(e);
      this.getPageCache().remove("SignSchemes");
   }

   /**
    * Order matters here: buildTreeNodes must run before doSearchByNodeId, because that method
    * reads the "nodes" entry which buildTreeNodes writes. The empty node id selects the root
    * branch. The cache is then filled with the filtered result rather than allSchemes, so later
    * tree clicks, searches and edits work from the schemes shown under the root.
    */
   public void afterCreateNewData(EventObject e) {
      super.afterCreateNewData(e);
      List<SignScheme> allSchemes = this.loadAllScheme();
      TreeNode rootNode = this.buildTreeNodes();
      TreeView tView = this.getControl("treeviewap");
      tView.addNode(rootNode);
      List<SignScheme> signSchemes = this.doSearchByNodeId(allSchemes, "");
      this.putSchemeCache(signSchemes);
   }

   public void itemClick(ItemClickEvent evt) {
      super.itemClick(evt);
      if ("btn_org".equals(evt.getItemKey())) {
         this.showOrg();
      } else if ("btn_filter".equals(evt.getItemKey())) {
         this.showFilter();
      }

   }

   public void afterBindData(EventObject e) {
      super.afterBindData(e);
   }

   /**
    * Acts only when the operation returned a result that is a success. A null result, or a failed
    * one, opens no form and asks for no confirmation. The operation keys are compared ignoring
    * case.
    */
   public void afterDoOperation(AfterDoOperationEventArgs e) {
      super.afterDoOperation(e);
      if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
         String opKey = e.getOperateKey();
         if (opKey.equalsIgnoreCase("new")) {
            this.doNew();
         } else if (opKey.equalsIgnoreCase("modify")) {
            this.doModify();
         } else if (opKey.equalsIgnoreCase("delete")) {
            this.doBeforeDelete();
         }
      }

   }

   /**
    * The action ids "new" and "modify" come from the CloseCallBack objects built in doNew and
    * doModify. The "btn_org" and "btn_filter" callbacks from showOrg and showFilter match neither
    * branch, so closing those forms changes nothing here.
    */
   public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
      super.closedCallBack(closedCallBackEvent);
      String actionId = closedCallBackEvent.getActionId();
      if (actionId.equalsIgnoreCase("new")) {
         this.afterShowNewForm(closedCallBackEvent, "new");
      } else if (actionId.equalsIgnoreCase("modify")) {
         this.afterShowNewForm(closedCallBackEvent, "modify");
      }

   }

   /**
    * Deletes only when the "delete" confirmation raised by doBeforeDelete is answered Yes. Any
    * other button or callback id is ignored.
    */
   public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
      super.confirmCallBack(messageBoxClosedEvent);
      if (StringUtils.equalsIgnoreCase("delete", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
         this.doDelete();
      }

   }

   /**
    * Clicking the node that is already selected does nothing. Otherwise the grid is filtered from
    * the cached list, and the node id is stored, because doNew, doModify and getBizAppId read it
    * later. The filtered list returned here is discarded, so the cache keeps every scheme.
    */
   public void treeNodeClick(TreeNodeEvent e) {
      String newNodeId = (String)e.getNodeId();
      String currNodeId = this.getPageCache().get("currnode");
      if (!newNodeId.equals(currNodeId)) {
         List<SignScheme> allSchemes = this.getSchemeCache();
         this.doSearchByNodeId(allSchemes, newNodeId);
         this.getPageCache().put("currnode", newNodeId);
      }
   }

   public void treeNodeDoubleClick(TreeNodeEvent e) {
   }

   public void entryRowClick(RowClickEvent evt) {
   }

   /**
    * A double-click edits the row through the same path as the modify operation.
    */
   public void entryRowDoubleClick(RowClickEvent evt) {
      this.doModify();
   }

   /**
    * Supplies suggestions for the dropdown of the search box. Returns null for another search
    * control or for blank text.
    */
   public List<String> getSearchList(SearchEnterEvent e) {
      Search search = (Search)e.getSource();
      if (StringUtils.equals("searchscheme", search.getKey())) {
         String searchText = e.getText();
         if (StringUtils.isNotBlank(searchText)) {
            return this.doSearchList(searchText);
         }
      }

      return null;
   }

   /**
    * Filters the grid by the typed text over the whole cached list, ignoring the selected tree
    * node. Blank text shows every cached scheme.
    */
   public void search(SearchEnterEvent e) {
      Search search = (Search)e.getSource();
      if (StringUtils.equals("searchscheme", search.getKey())) {
         String searchText = e.getText();
         this.doSearchByBill(searchText);
      }

   }

   /**
    * A new scheme gets only the current tree node id as input. Closing the form calls back to
    * closedCallBack with action id "new", and afterShowNewForm then saves the result.
    */
   private void doNew() {
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setFormId("bd_signfieldedit");
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      showParameter.setCustomParam("treeNodeId", this.getPageCache().get("currnode"));
      CloseCallBack closeCallBack = new CloseCallBack(this, "new");
      showParameter.setCloseCallBack(closeCallBack);
      this.getView().showForm(showParameter);
   }

   /**
    * Needs a grid that is not empty and at least one selected row. The edited row is the current
    * row index rather than the selection, so with several rows selected the focused row is the one
    * edited.
    */
   private void doModify() {
      int rowCount = this.getModel().getEntryRowCount("entryentity");
      EntryGrid grid = this.getView().getControl("entryentity");
      int[] selRows = grid.getSelectRows();
      if (rowCount != 0 && selRows != null && selRows.length >= 1) {
         int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
         String formNumber = (String)this.getModel().getValue("formnumber", rowIndex);
         long fid = (Long)this.getModel().getValue("fid", rowIndex);
         String orgId = StringUtils.isBlank(this.getModel().getValue("orgid", rowIndex)) ? "" : (String)this.getModel().getValue("orgid", rowIndex);
         // getSigns always returns exactly one map, so index 0 exists. The edit form receives the
         // operation description next to the raw operation string.
         List<Map<String, Object>> signs = this.getSigns(rowIndex);
         String signOperateDesc = (String)this.getModel().getValue("signoperatedesc", rowIndex);
         signs.get(0).put("SignoperateDesc", signOperateDesc);
         // Reads the stored bill parameter, so the edit form opens with the bill's current setting
         // and afterShowNewForm can write it back.
         boolean isEnableSignOrg = isEnableSignOrg(formNumber);
         FormShowParameter showParameter = new FormShowParameter();
         showParameter.setFormId("bd_signfieldedit");
         showParameter.getOpenStyle().setShowType(ShowType.Modal);
         showParameter.setCustomParam("value", signs);
         showParameter.setCustomParam("value", signs);
         showParameter.setCustomParam("formNumber", formNumber);
         showParameter.setCustomParam("fid", fid);
         showParameter.setCustomParam("orgid", orgId);
         showParameter.setCustomParam("treeNodeId", this.getPageCache().get("currnode"));
         showParameter.setCustomParam("isenablesignorg", isEnableSignOrg);
         CloseCallBack closeCallBack = new CloseCallBack(this, "modify");
         showParameter.setCloseCallBack(closeCallBack);
         this.getView().showForm(showParameter);
      } else {
         this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录", "SignSchemeListPlugin_2", "bos-designer-plugin", new Object[0]));
      }
   }

   /**
    * Packs the hidden columns of a row into the shape the edit form expects. "Signfield" holds a
    * list parsed from JSON, or an empty list when the column is blank, while "Signoperate" and
    * "Verifyoperate" hold the raw column strings.
    */
   private List<Map<String, Object>> getSigns(int selectRow) {
      List<Map<String, Object>> signs = new ArrayList();
      String signFieldStr = (String)this.getModel().getValue("signfield", selectRow);
      String signOperateStr = (String)this.getModel().getValue("signoperate", selectRow);
      String verifyOperateStr = (String)this.getModel().getValue("verifyoperate", selectRow);
      List<Map<String, Object>> signField = (List)(StringUtils.isBlank(signFieldStr) ? new ArrayList() : SerializationUtils.fromJsonString(signFieldStr, List.class));
      Map<String, Object> signFieldMap = new HashMap();
      signFieldMap.put("Signfield", signField);
      signFieldMap.put("Signoperate", signOperateStr);
      signFieldMap.put("Verifyoperate", verifyOperateStr);
      signs.add(signFieldMap);
      return signs;
   }

   /**
    * Raises a Yes/No confirmation whose callback id "delete" is matched in confirmCallBack. With
    * no row selected it shows a tip and asks nothing.
    */
   private void doBeforeDelete() {
      EntryGrid grid = this.getView().getControl("entryentity");
      int[] selRows = grid.getSelectRows();
      if (selRows.length < 1) {
         this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录", "SignSchemeListPlugin_2", "bos-designer-plugin", new Object[0]));
      } else {
         ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete", this);
         String strDeleteConfirmTip = ResManager.loadKDString("您确认要删除选中的签名配置方案吗？", "SignSchemeListPlugin_0", "bos-ca", new Object[0]);
         this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
      }
   }

   /**
    * Every selected row is deleted, not only the current one. The ids are read before
    * deleteEntryRows because removing rows shifts the indexes the selection refers to.
    */
   private void doDelete() {
      EntryGrid grid = this.getView().getControl("entryentity");
      int[] selRows = grid.getSelectRows();
      List<Long> schemeIds = new ArrayList(10);
      int[] rows = selRows;
      int rowTotal = selRows.length;

      for(int i = 0; i < rowTotal; ++i) {
         int idx = rows[i];
         long fid = (Long)this.getModel().getValue("fid", idx);
         schemeIds.add(fid);
      }

      // The database rows go first, then the grid rows, then the cache entries. The success notice
      // appears only if none of these steps throws.
      this.delete(schemeIds);
      this.getModel().deleteEntryRows("entryentity", selRows);
      // Clears the grid's selection state after the rows are gone.
      grid.clearEntryState();
      List<SignScheme> allSchemes = this.getSchemeCache();
      Iterator iterator = allSchemes.iterator();

      while(iterator.hasNext()) {
         SignScheme signScheme = (SignScheme)iterator.next();
         // Matches by id. For example, selected ids [101, 205] remove the two cached schemes with
         // those ids and keep all the others.
         if (schemeIds.contains(signScheme.getId())) {
            iterator.remove();
         }
      }

      this.putSchemeCache(allSchemes);
      this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "SignSchemeListPlugin_1", "bos-designer-plugin", new Object[0]));
   }

   /**
    * Does nothing when getSelectScheme returns null, which happens when no row is selected or when
    * the row's fid matches no cached scheme. The scheme id is passed as a string.
    */
   private void showOrg() {
      SignScheme myScheme = this.getSelectScheme();
      if (myScheme != null) {
         FormShowParameter showParameter = new FormShowParameter();
         showParameter.setFormId("bos_signscheme_org");
         showParameter.getOpenStyle().setShowType(ShowType.Modal);
         showParameter.setCustomParam("signSchemeId", String.valueOf(myScheme.getId()));
         CloseCallBack closeCallBack = new CloseCallBack(this, "btn_org");
         showParameter.setCloseCallBack(closeCallBack);
         showParameter.setCaption(ResManager.loadKDString("受控组织", "SignSchemeListPlugin_8", "bos-designer-plugin", new Object[0]));
         this.getView().showForm(showParameter);
      }
   }

   /**
    * Follows the same pattern as showOrg but opens the filter form. Its "btn_filter" close
    * callback is not handled in closedCallBack.
    */
   private void showFilter() {
      SignScheme myScheme = this.getSelectScheme();
      if (myScheme != null) {
         FormShowParameter showParameter = new FormShowParameter();
         showParameter.setFormId("bos_signscheme_filter");
         showParameter.getOpenStyle().setShowType(ShowType.Modal);
         showParameter.setCustomParam("signSchemeId", String.valueOf(myScheme.getId()));
         CloseCallBack closeCallBack = new CloseCallBack(this, "btn_filter");
         showParameter.setCloseCallBack(closeCallBack);
         showParameter.setCaption(ResManager.loadKDString("适用范围", "SignSchemeListPlugin_7", "bos-designer-plugin", new Object[0]));
         this.getView().showForm(showParameter);
      }
   }

   /**
    * Finds the cached scheme whose id equals the current row's fid by a linear scan. A row whose
    * fid is missing from the cache gives null with no tip, while a missing selection gives null
    * with a tip.
    */
   private SignScheme getSelectScheme() {
      int rowCount = this.getModel().getEntryRowCount("entryentity");
      int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
      EntryGrid grid = this.getView().getControl("entryentity");
      int[] selRows = grid.getSelectRows();
      if (rowCount != 0 && rowIndex >= 0 && selRows != null && selRows.length >= 1) {
         long fid = (Long)this.getModel().getValue("fid", rowIndex);
         List<SignScheme> allSchemes = this.getSchemeCache();
         SignScheme myScheme = null;
         Iterator schemeIterator = allSchemes.iterator();

         while(schemeIterator.hasNext()) {
            SignScheme scheme = (SignScheme)schemeIterator.next();
            if (fid == scheme.getId()) {
               myScheme = scheme;
               break;
            }
         }

         return myScheme;
      } else {
         this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录", "SignSchemeListPlugin_2", "bos-designer-plugin", new Object[0]));
         return null;
      }
   }

   /**
    * Builds the suggestions from prefix matches, and the match is case-sensitive. Each scheme adds
    * its form name if the name starts with the text, and otherwise its form number if that does.
    * For example, with text "pur", a scheme named "purchase" whose number is "pur_x" adds only
    * "purchase". The set removes duplicates, the list stops growing at 10 entries, and its order
    * follows HashSet iteration.
    */
   private List<String> doSearchList(String searchText) {
      Set<String> searchList = new HashSet();
      if (StringUtils.isBlank(searchText)) {
         return new ArrayList();
      } else {
         List<SignScheme> allSchemes = this.getSchemeCache();
         Iterator schemeIterator = allSchemes.iterator();

         // The outer loop runs only once, since both exits return.
         while(true) {
            while(schemeIterator.hasNext()) {
               SignScheme scheme = (SignScheme)schemeIterator.next();
               if (StringUtils.isNotBlank(scheme.getFormName()) && scheme.getFormName().indexOf(searchText) == 0) {
                  searchList.add(scheme.getFormName());
               } else if (StringUtils.isNotBlank(scheme.getFormNumber()) && scheme.getFormNumber().indexOf(searchText) == 0) {
                  searchList.add(scheme.getFormNumber());
               }

               if (searchList.size() >= 10) {
                  return new ArrayList(searchList);
               }
            }

            return new ArrayList(searchList);
         }
      }
   }

   /**
    * Matches the text anywhere in the form name or the form number, case-sensitively, so text
    * "der" matches a name "order".
    */
   private void doSearchByBill(String searchText) {
      List<SignScheme> allSchemes = this.getSchemeCache();
      List<SignScheme> mySchemes = new ArrayList();
      if (StringUtils.isBlank(searchText)) {
         mySchemes.addAll(allSchemes);
      } else {
         Iterator schemeIterator = allSchemes.iterator();

         while(schemeIterator.hasNext()) {
            SignScheme scheme = (SignScheme)schemeIterator.next();
            if (StringUtils.isNotBlank(scheme.getFormName()) && scheme.getFormName().indexOf(searchText) >= 0 || StringUtils.isNotBlank(scheme.getFormNumber()) && scheme.getFormNumber().indexOf(searchText) >= 0) {
               mySchemes.add(scheme);
            }
         }
      }

      this.refreshEntryGrid(mySchemes);
   }

   /**
    * A root click or an empty id selects the root branch, with the root id "0" set in
    * buildTreeNodes. Any other id is first looked up among the root's direct children, the clouds.
    * A cloud match collects the cloud id, its app ids and each app's extension ids from
    * getAppExtIds. Otherwise the id is taken as an app and collected with its own extension ids.
    * For example, cloud C with apps A1 and A2, where A1 has extension E1, collects {C, A1, E1, A2}
    * plus any extensions of A2.
    */
   private List<SignScheme> doSearchByNodeId(List<SignScheme> allSchemes, String nodeId) {
      List<SignScheme> mySchemes = new ArrayList();
      String rootNodeJson = this.getPageCache().get("nodes");
      BizAppTreeBuilder bizAppTreeBuilder = SerializationUtils.fromJsonString(rootNodeJson, BizAppTreeBuilder.class);
      TreeNode rootNode = bizAppTreeBuilder.getRootNode();
      Set<String> bizAppIds = new HashSet();
      if (!rootNode.getId().equals(nodeId) && !"".equals(nodeId)) {
         // the selected node is either a cloud node or an app node
         TreeNode cloudNode = null;
         if (rootNode.getChildren() != null) {
            Iterator childIterator = rootNode.getChildren().iterator();

            while(childIterator.hasNext()) {
               TreeNode node = (TreeNode)childIterator.next();
               if (node.getId().equals(nodeId)) {
                  cloudNode = node;
                  break;
               }
            }
         }

         if (cloudNode != null) {
            bizAppIds.add(nodeId);
            if (cloudNode.getChildren() != null) {
               Iterator appIterator = cloudNode.getChildren().iterator();

               while(appIterator.hasNext()) {
                  TreeNode bizAppNode = (TreeNode)appIterator.next();
                  bizAppIds.add(bizAppNode.getId());
                  bizAppIds.addAll(bizAppTreeBuilder.getAppExtIds().get(bizAppNode.getId()));
               }
            }
         } else {
            bizAppIds.add(nodeId);
            bizAppIds.addAll(bizAppTreeBuilder.getAppExtIds().get(nodeId));
         }

         Iterator schemeIterator = allSchemes.iterator();

         while(schemeIterator.hasNext()) {
            SignScheme scheme = (SignScheme)schemeIterator.next();
            // Membership is checked against the scheme's bizAppId, the value afterShowNewForm gets
            // from getBizAppId, and not against the form's own app id.
            if (bizAppIds.contains(scheme.getBizAppId())) {
               mySchemes.add(scheme);
            }
         }
      } else {
         if (rootNode.getChildren() != null) {
            Iterator cloudIterator = rootNode.getChildren().iterator();

            while(cloudIterator.hasNext()) {
               TreeNode cloudNode = (TreeNode)cloudIterator.next();
               bizAppIds.add(nodeId);
               if (cloudNode.getChildren() != null) {
                  Iterator appIterator = cloudNode.getChildren().iterator();

                  while(appIterator.hasNext()) {
                     TreeNode bizAppNode = (TreeNode)appIterator.next();
                     bizAppIds.add(bizAppNode.getId());
                     bizAppIds.addAll(bizAppTreeBuilder.getAppExtIds().get(bizAppNode.getId()));
                  }
               }
            }
         }

         // schemes without an app are shown under the root as well
         Iterator schemeIterator = allSchemes.iterator();

         while(schemeIterator.hasNext()) {
            SignScheme scheme = (SignScheme)schemeIterator.next();
            // A scheme stored with an empty or blank (" ") app id appears only here, never under a
            // cloud or app.
            if (bizAppIds.contains(scheme.getBizAppId()) || StringUtils.isBlank(scheme.getBizAppId())) {
               mySchemes.add(scheme);
            }
         }
      }

      // The grid always reflects the returned list, and callers decide whether to cache it.
      this.refreshEntryGrid(mySchemes);
      return mySchemes;
   }

   /**
    * Replaces every grid row with the given list, so row i shows schemes[i]. The values are set
    * between beginInit and endInit, a pair that must stay balanced. An empty list still reaches
    * updateView, so the grid is shown empty.
    */
   private void refreshEntryGrid(List<SignScheme> schemes) {
      this.getModel().deleteEntryData("entryentity");
      if (schemes.size() > 0) {
         this.getModel().beginInit();
         this.getModel().batchCreateNewEntryRow("entryentity", schemes.size());

         for(int index = 0; index < schemes.size(); ++index) {
            SignScheme scheme = schemes.get(index);
            this.renderRow(scheme, index);
         }

         this.getModel().endInit();
      }

      this.getView().updateView("entryentity");
   }

   /**
    * Handles the data the edit form returns. A null return, from a form closed without data, does
    * nothing. A blank form object shows a tip and saves nothing.
    */
   private void afterShowNewForm(ClosedCallBackEvent closedCallBackEvent, String actionId) {
      Map<String, Object> params = (Map)closedCallBackEvent.getReturnData();
      if (params != null) {
         DynamicObject formObject = (DynamicObject)params.get("formobject");
         if (StringUtils.isBlank(formObject)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务对象", "SignSchemeListPlugin_3", "bos-designer-plugin", new Object[0]));
         } else {
            String formNumber = formObject.getString("number");
            String formName = formObject.getLocaleString("name").toString();
            // A missing fid becomes 0, which makes save insert a new row. The modify path passes
            // the fid back, so that row is updated instead.
            long fid = params.get("fid") == null ? 0L : Long.parseLong(params.get("fid").toString());
            DynamicObject orgObject = (DynamicObject)params.get("FOrgID");
            // The organization is stored as the masterid of the returned organization object, or 0
            // when none was chosen.
            long org = orgObject == null ? 0L : orgObject.getLong("masterid");
            List<Map<String, Object>> signs = (List)params.get("value");
            String bizAppId = this.getBizAppId(formObject);
            // A missing flag counts as false, so the bill parameter is then written as disabled.
            boolean isEnableSignOrg = params.get("isenablesignorg") != null && (Boolean)params.get("isenablesignorg");
            String signField = "";
            String verifyOperate = "";
            String signFieldDesc = "";
            String signOperateDesc = "";
            String verifyOperateDesc = "";
            List<Map<String, Object>> signOperates = new ArrayList();
            // Only the first sign map is used. The field list is stored as JSON and described by
            // its joined Ids, and the operations become display names through getOperationsString.
            if (signs != null && signs.size() > 0) {
               Map<String, Object> sign = signs.get(0);
               List<Map<String, Object>> fields = (List)sign.get("Signfield");
               signField = SerializationUtils.toJsonString(fields);
               signFieldDesc = this.getListString(fields);
               signOperates = (List)sign.get("Signoperate");
               verifyOperate = (String)sign.get("Verifyoperate");
               Tuple<String, String> operateDescTuple = this.getOperationsString(signOperates, verifyOperate, formNumber);
               signOperateDesc = operateDescTuple.item1;
               verifyOperateDesc = operateDescTuple.item2;
            }

            List<SignScheme> allSchemes = this.getSchemeCache();
            SignScheme scheme = new SignScheme(formNumber, formName, org, signField, signOperates, verifyOperate);
            if (fid != 0L) {
               scheme.setId(fid);
            }

            scheme.setBizAppId(bizAppId);
            scheme.setSignFieldDesc(signFieldDesc);
            scheme.setSignOperateDesc(signOperateDesc);
            scheme.setVerifyOperateDesc(verifyOperateDesc);
            // The form's own app id from metadata is stored apart from bizAppId, which instead
            // depends on the selected tree node.
            String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Entity);
            String formAppId = MetadataDao.getAppIdByFormId(formId);
            scheme.setFormBizAppId(formAppId);
            // Order matters: the scheme row is saved, then the signature table of the bill is
            // created or extended, then the bill parameter is written, and only then is the cache
            // touched. If an earlier step throws, or the edited scheme is gone, the grid stays as it
            // was.
            if (!this.save(scheme)) {
               this.getView().showErrorNotification(ResManager.loadKDString("保存失败，该签名方案已不存在。", "SignSchemeListPlugin_9", "bos-designer-plugin", new Object[0]));
               return;
            }
            this.createSignTable(formNumber);
            updateBillParam(formNumber, isEnableSignOrg);
            int rowIndex;
            // For a modify, the cached scheme of the current row, matched by fid, is swapped for
            // the saved one, and that same row is rendered again.
            if (actionId.equalsIgnoreCase("modify")) {
               allSchemes.remove(this.getSelectScheme());
               rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
               allSchemes.add(scheme);
               this.putSchemeCache(allSchemes);
               this.renderRow(scheme, rowIndex);
               this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SignSchemeListPlugin_6", "bos-designer-plugin", new Object[0]));
            } else {
               // A new scheme is appended to the cache and to the end of the grid, even when it
               // does not belong to the selected tree node.
               allSchemes.add(scheme);
               this.putSchemeCache(allSchemes);
               this.getModel().createNewEntryRow("entryentity");
               rowIndex = this.getModel().getEntryRowCount("entryentity") - 1;
               this.renderRow(scheme, rowIndex);
               this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SignSchemeListPlugin_6", "bos-designer-plugin", new Object[0]));
            }

         }
      }
   }

   /**
    * Gives the app id under which the scheme is filed. A null form gives a single space. When the
    * selected node is an app node, meaning its data is "app", that node's id wins. Otherwise the
    * bizappid_id of the form's cached record is used. For example, creating a scheme while app X
    * is selected files it under X, even if the form belongs to another app.
    */
   private String getBizAppId(DynamicObject formObject) {
      if (formObject == null) {
         return " ";
      } else {
         String nodeId = this.getPageCache().get("currnode");
         // buildTreeNodes stores the whole BizAppTreeBuilder under "nodes".
         TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("nodes"), BizAppTreeBuilder.class).getRootNode();
         TreeNode node = rootNode.getTreeNode(nodeId);
         if (node != null && "app".equals(node.getData())) {
            return node.getId();
         } else {
            String bizAppId = " ";

            // A failed load is logged and swallowed, so the scheme is saved with " " and is then
            // listed only under the root.
            try {
               bizAppId = BusinessDataServiceHelper.loadSingleFromCache(formObject.getPkValue(), formObject.getDynamicObjectType().getName()).getString("bizappid_id");
               if (StringUtils.isBlank(bizAppId)) {
                  bizAppId = " ";
               }
            } catch (Exception e) {
               log.error(e);
            }

            return bizAppId;
         }
      }
   }

   /**
    * Writes every column of one row. The scheme's org goes to both the "orgid" and "FOrgID"
    * columns. The hidden signfield, signoperate and verifyoperate columns are what getSigns reads
    * back when the row is edited.
    */
   private void renderRow(SignScheme scheme, int rowIndex) {
      this.getModel().setValue("formnumber", scheme.getFormNumber(), rowIndex);
      this.getModel().setValue("formname", scheme.getFormName(), rowIndex);
      this.getModel().setValue("signfield", scheme.getSignField(), rowIndex);
      this.getModel().setValue("signoperate", scheme.getSignOperate(), rowIndex);
      this.getModel().setValue("verifyoperate", scheme.getVerifyOperate(), rowIndex);
      this.getModel().setValue("signfielddesc", scheme.getSignFieldDesc(), rowIndex);
      this.getModel().setValue("signoperatedesc", scheme.getSignOperateDesc(), rowIndex);
      this.getModel().setValue("verifyoperatedesc", scheme.getVerifyOperateDesc(), rowIndex);
      this.getModel().setValue("fid", scheme.getId(), rowIndex);
      this.getModel().setValue("orgid", scheme.getOrg(), rowIndex);
      this.getModel().setValue("FOrgID", scheme.getOrg(), rowIndex);
   }

   /**
    * Returns true when any scheme other than fid has the same form number. For example, with rows
    * 7 and 9 for form F, existScheme(F, 7) is true, while with only row 7 it is false. A new
    * scheme passes fid 0, so any existing row for the form makes it true. Only the first selected
    * column is read.
    */
   protected static boolean existScheme(String formNumber, long fid) {
      String sql = "select FID, FFORMNUMBER, FOrgID, FSIGNFIELD, FSIGNOPERATE, FVERIFYOPERATE,FBIZAPPID from T_BD_SIGNSCHEME where FFORMNUMBER = ?";
      SqlParameter[] sqlParams = new SqlParameter[]{new SqlParameter("FFORMNUMBER", Types.VARCHAR, formNumber)};
      Set<Long> ids = DB.query(DBRoute.basedata, sql, sqlParams, new ResultSetHandler<Set<Long>>() {
         public Set<Long> handle(ResultSet rs) throws SQLException {
            Set<Long> ids = new HashSet(16);

            while(rs.next()) {
               ids.add(rs.getLong(1));
            }

            return ids;
         }
      });
      int count = (int)ids.stream().filter((id) -> {
         return id != fid;
      }).count();
      return count > 0;
   }

   /**
    * The root gets id "0", which doSearchByNodeId compares against, and an empty parent id. The
    * nodes are filtered before serialization, so the cached tree matches the one shown. The whole
    * builder is cached rather than only the root, because doSearchByNodeId also needs
    * getAppExtIds.
    */
   private TreeNode buildTreeNodes() {
      BizAppTreeBuilder bizAppTreeBuilder = new BizAppTreeBuilder();
      bizAppTreeBuilder.setRuntime(true);
      TreeNode root = bizAppTreeBuilder.buildTree();
      root.setId("0");
      root.setText(ResManager.loadKDString("全部", "SignSchemeListPlugin_5", "bos-ca", new Object[0]));
      root.setParentid("");
      root.setIsOpened(true);
      this.filterCloudAndAppNodes(root);
      String json = SerializationUtils.toJsonString(bizAppTreeBuilder);
      this.getPageCache().put("nodes", json);
      return root;
   }

   /**
    * Filters the cloud list, then each cloud's app list, skipping clouds whose app list is null or
    * empty. Last, it drops the clouds left with no apps. The filtered lists are set back on their
    * parents, so the tree shown and the tree cached both use them.
    */
   private void filterCloudAndAppNodes(TreeNode root) {
      List<TreeNode> cloudNodes = root.getChildren();
      TreeNodeFilter treeNodeFilter = new TreeNodeFilter();
      cloudNodes = treeNodeFilter.filterCloudTreeNode(cloudNodes);
      root.setChildren(cloudNodes);
      Iterator cloudIterator = cloudNodes.iterator();

      while(cloudIterator.hasNext()) {
         TreeNode cloudNode = (TreeNode)cloudIterator.next();
         List<TreeNode> appNodes = cloudNode.getChildren();
         if (!CollectionUtils.isEmpty(appNodes)) {
            appNodes = treeNodeFilter.filterAppTreeNode(appNodes);
            cloudNode.setChildren(appNodes);
         }
      }

      this.removeEmptyCloudNode(cloudNodes);
   }

   /**
    * Removes clouds in place through the iterator, so the list must be mutable. A cloud whose
    * children are null or empty is removed.
    */
   private void removeEmptyCloudNode(List<TreeNode> cloudNodes) {
      if (!CollectionUtils.isEmpty(cloudNodes)) {
         Iterator cloudIterator = cloudNodes.iterator();

         while(cloudIterator.hasNext()) {
            TreeNode cloud = (TreeNode)cloudIterator.next();
            List<TreeNode> appNodes = cloud.getChildren();
            if (CollectionUtils.isEmpty(appNodes)) {
               cloudIterator.remove();
            }
         }
      }

   }

   /**
    * The field keeps the very list passed in. Once a caller changes that list, it must call this
    * again, or the page cache JSON falls behind the field; doDelete and afterShowNewForm do this
    * after each change.
    */
   private void putSchemeCache(List<SignScheme> schemes) {
      String schemesJsonString = SerializationUtils.toJsonString(schemes);
      this.getPageCache().put("SignSchemes", schemesJsonString);
      this._allScheme = schemes;
   }

   /**
    * Returns the field when it is set. Otherwise it parses the page cache JSON, and a blank entry
    * yields a new empty list. Callers receive the live list.
    */
   private List<SignScheme> getSchemeCache() {
      if (this._allScheme != null) {
         return this._allScheme;
      } else {
         String schemesJsonString = this.getPageCache().get("SignSchemes");
         if (StringUtils.isBlank(schemesJsonString)) {
            this._allScheme = new ArrayList();
         } else {
            this._allScheme = SerializationUtils.fromJsonStringToList(schemesJsonString, SignScheme.class);
         }

         return this._allScheme;
      }
   }

   /**
    * Joins the "Id" values with commas and leaves no trailing comma, so [{Id:a},{Id:b}] gives
    * "a,b". A null or empty list gives "", and a map without "Id" adds the text "null".
    */
   public String getListString(List<Map<String, Object>> fields) {
      if (fields == null) {
         return "";
      } else {
         StringBuilder builder = new StringBuilder();
         int i = 0;

         for(Iterator fieldIterator = fields.iterator(); fieldIterator.hasNext(); ) {
            Map<String, Object> field = (Map)fieldIterator.next();
            builder.append(field.get("Id"));
            ++i;
            if (i < fields.size()) {
               builder.append(",");
            }
         }

         return builder.toString();
      }
   }

   /**
    * Returns the sign operation names as item1 and the verify operation names as item2. When both
    * inputs are empty, both are "". A blank form number loads no metadata, so the codes are shown
    * unchanged.
    */
   private Tuple<String, String> getOperationsString(List<Map<String, Object>> signOperates, String verifyOperate, String formNumber) {
      if (CollectionUtils.isEmpty(signOperates) && StringUtils.isBlank(verifyOperate)) {
         return new Tuple("", "");
      } else {
         List<Map<String, Object>> ops = null;
         if (!StringUtils.isBlank(formNumber)) {
            ops = EntityMetadataCache.getDataEntityOperate(formNumber);
         }

         String signOperate = this.getOperationsOpCodeString(signOperates);
         return new Tuple(this.getOperationName(signOperate, ops), this.getOperationName(verifyOperate, ops));
      }
   }

   /**
    * Splits a comma list, maps each key to its display name when ops is not empty, and joins the
    * names again with commas. For example, "submit,audit" with ops null gives "submit,audit"
    * unchanged.
    */
   private String getOperationName(String signOperate, List<Map<String, Object>> ops) {
      if (StringUtils.isBlank(signOperate)) {
         return "";
      } else {
         StringBuilder builder = new StringBuilder();
         int i = 0;
         String[] operations = signOperate.split(",");

         for(int index = 0; index < operations.length; ++index) {
            String name = operations[index];
            if (ops != null && !ops.isEmpty()) {
               name = this.getOpName(name, ops);
            }

            builder.append(name);
            ++i;
            if (i < operations.length) {
               builder.append(",");
            }
         }

         return builder.toString();
      }
   }

   /**
    * Joins each map's "OpCode" with commas, so [{OpCode:submit},{OpCode:audit}] gives
    * "submit,audit". A map without "OpCode" throws a NullPointerException on toString.
    */
   private String getOperationsOpCodeString(List<Map<String, Object>> operations) {
      if (operations == null) {
         return "";
      } else {
         StringBuilder builder = new StringBuilder();
         int i = 0;

         for(Iterator operationIterator = operations.iterator(); operationIterator.hasNext(); ) {
            Map<String, Object> operation = (Map)operationIterator.next();
            String opCode = operation.get("OpCode").toString();
            builder.append(opCode);
            ++i;
            if (i < operations.size()) {
               builder.append(",");
            }
         }

         return builder.toString();
      }
   }

   /**
    * Takes the first operation whose "key", as a string, equals opKey, and reads its "name" map
    * under the current language code. When no name is found, the key itself is returned and the
    * full operation list is logged. For example, an unknown "audit" returns "audit".
    */
   private String getOpName(String opKey, List<Map<String, Object>> ops) {
      String opName = "";
      Iterator opIterator = ops.iterator();

      while(opIterator.hasNext()) {
         Map op = (Map)opIterator.next();
         if (StringUtils.equals(opKey, String.valueOf(op.get("key")))) {
            opName = op.get("name") == null ? "" : (String)((Map)op.get("name")).get(Lang.get().toString());
            break;
         }
      }

      if (StringUtils.isBlank(opName)) {
         opName = opKey;
         log.info("SignScehme获取操作名称失败，opKey:" + opKey + " ops:" + SerializationUtils.toJsonString(ops));
      }

      return opName;
   }

   /**
    * Reads every scheme in one query. While reading, it adds one "?," placeholder and one form
    * number parameter per row, duplicates included, for the name lookup that follows. For example,
    * three rows give "?,?,?," trimmed to "?,?,?", with parameters [n1, n2, n3, lang].
    */
   private List<SignScheme> loadAllScheme() {
      String sql = "select FID, FFORMNUMBER, FOrgID, FSIGNFIELD, FSIGNOPERATE, FVERIFYOPERATE,FBIZAPPID from T_BD_SIGNSCHEME";
      StringBuilder formNumParam = new StringBuilder();
      List<Object> formNameParams = new ArrayList();
      List<SignScheme> allScheme = DB.query(DBRoute.basedata, sql, (rs) -> {
         List<SignScheme> schemes = new ArrayList(10);

         while(rs.next()) {
            SignScheme scheme = new SignScheme();
            long id = rs.getLong(1);
            scheme.setId(id);
            scheme.setFormNumber(rs.getString(2));
            formNumParam.append("?,");
            formNameParams.add(scheme.getFormNumber());
            scheme.setOrg(rs.getLong(3));
            scheme.setSignField(rs.getString(4));
            String signOperate = rs.getString(5);
            // The stored operation string becomes a list through SignService. The grid keeps that
            // list as JSON, and the same list yields the descriptions.
            List<Map<String, Object>> signOperateList = SignService.getSignOperates(signOperate);
            scheme.setSignOperate(SerializationUtils.toJsonString(signOperateList));
            scheme.setVerifyOperate(rs.getString(6));
            scheme.setBizAppId(rs.getString(7));
            Tuple<String, String> operationsDescTuple = this.getOperationsString(signOperateList, scheme.getVerifyOperate(), scheme.getFormNumber());
            scheme.setSignOperateDesc(operationsDescTuple.item1);
            scheme.setVerifyOperateDesc(operationsDescTuple.item2);
            schemes.add(scheme);
         }

         return schemes;
      });
      sql = "select fnumber,fname from t_meta_entitydesign_l where fnumber in (%s) and flocaleid = ?";
      // With no schemes the name query is skipped and the list is returned empty.
      if (formNumParam.length() > 0) {
         sql = String.format(sql, formNumParam.substring(0, formNumParam.length() - 1));
         // The language code is added last, to match the flocaleid placeholder that follows the IN
         // list.
         formNameParams.add(RequestContext.get().getLang().toString());
         Map<String, String> formMapping = DB.query(DBRoute.meta, sql, formNameParams.toArray(), (rs) -> {
            Map<String, String> map = new HashMap(16);

            while(rs.next()) {
               map.put(rs.getString(1), rs.getString(2));
            }

            return map;
         });
         allScheme.stream().forEach((item) -> {
            String formName = formMapping.get(item.getFormNumber());
            // A form with no name in the current language shows its number instead.
            item.setFormName(formName == null ? item.getFormNumber() : formName);
         });
      }

      return allScheme;
   }

   /**
    * Inserts when the id is 0 or less and updates otherwise. The update copies the fields set in
    * setDynamicObject. It returns false if the id no longer exists. On success the entity cache of
    * sign_scheme is cleared so readers see the new row.
    */
   private boolean save(SignScheme scheme) {
      IDataEntityType signSchemeType = OrmUtils.getDataEntityType(SignScheme.class);
      Object[] result = null;
      MainEntityType type = EntityMetadataCache.getDataEntityType("sign_scheme");
      // The cache manager is built up front so both the update path and the insert path can clear
      // the sign_scheme cache after writing.
      DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
      if (scheme.getId() > 0L) {
         DynamicObject[] objs = BusinessDataServiceHelper.load(new Object[]{scheme.getId()}, type);
         if (objs != null && objs.length != 0) {
            DynamicObject obj = objs[0];
            obj = this.setDynamicObject(obj, scheme);
            BusinessDataWriter.update(type, new Object[]{obj});
            cacheManager.removeByDt();
            return true;
         } else {
            return false;
         }
      } else {
         result = SaveServiceHelper.save(signSchemeType, new Object[]{scheme});
         cacheManager.removeByDt();
         return result != null && result.length > 0;
      }
   }

   /**
    * Copies only the stored columns: formnumber, org, signfield, signoperate, verifyoperate and
    * bizappid. The name, descriptions and form app id are not persisted by this path. A null
    * scheme leaves obj unchanged, and a null bizAppId is stored as "".
    */
   private DynamicObject setDynamicObject(DynamicObject obj, SignScheme scheme) {
      if (scheme == null) {
         return obj;
      } else {
         obj.set("formnumber", scheme.getFormNumber());
         obj.set("org", scheme.getOrg());
         obj.set("signfield", scheme.getSignField());
         obj.set("signoperate", scheme.getSignOperate());
         obj.set("verifyoperate", scheme.getVerifyOperate());
         obj.set("bizappid", scheme.getBizAppId() == null ? "" : scheme.getBizAppId());
         return obj;
      }
   }

   /**
    * Deletes all given ids in one call, then clears the sign_scheme entity cache, so reads through
    * that cache no longer see the removed rows.
    */
   private void delete(List schemeIds) {
      DynamicObjectType type = EntityMetadataCache.getDataEntityType("sign_scheme");
      DeleteServiceHelper.delete(type, schemeIds.toArray());
      DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
      cacheManager.removeByDt();
   }

   /**
    * Reads the form's entity metadata by number and generates SQL for each BillEntity in it. The
    * statements run in list order on the form's own DB route, so a CREATE TABLE always runs before
    * the ALTERs that follow it.
    */
   private void createSignTable(String number) {
      List<SqlObject> sqlList = new ArrayList();
      String formId = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
      EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(formId, MetaCategory.Entity);
      String dbRouteKey = entityMetadata.getDBRouteKey();
      List<Entity<?, ?>> entityList = entityMetadata.getEntitys();
      Iterator entityIterator = entityList.iterator();

      while(entityIterator.hasNext()) {
         Entity<?, ?> entity = (Entity)entityIterator.next();
         if (entity instanceof BillEntity) {
            this.genAlertSignTableSQL(entityMetadata, entity, sqlList);
         }
      }

      if (sqlList != null && sqlList.size() > 0) {
         Iterator sqlIterator = sqlList.iterator();

         while(sqlIterator.hasNext()) {
            SqlObject sqlObject = (SqlObject)sqlIterator.next();
            DBRoute dbRoute = new DBRoute(dbRouteKey);
            DB.execute(dbRoute, sqlObject.getSql(), sqlObject.getParams());
         }
      }

   }

   // Creates the "<table>_SN" signature table of the bill, or adds the columns it is missing
   private void genAlertSignTableSQL(EntityMetadata entityMetadata, Entity<?, ?> entity, List<SqlObject> sqlList) {
      StringBuilder sb = new StringBuilder();
      String sql = "";
      String pkFieldName = null;
      String pkFieldType = null;
      // An entity with no table name adds no SQL.
      if (StringUtils.isEmpty(entity.getTableName())) {
         return;
      }

      // The key column's name and type come from the first BillEntity in the metadata. A pk type
      // of 0 maps to NVARCHAR(18), and anything else maps to BIGINT.
      Iterator entityIterator = entityMetadata.getEntitys().iterator();

      while(entityIterator.hasNext()) {
         Entity billEntity = (Entity)entityIterator.next();
         if (billEntity instanceof BillEntity) {
            pkFieldName = ((BillEntity)billEntity).getPkFieldName();
            pkFieldType = this.getPkFieldType(((BillEntity)billEntity).getPkType() == 0 ? Types.NVARCHAR : Types.BIGINT);
            break;
         }
      }

      String signTableName = entity.getTableName() + "_SN";
      DbMetadataTable tableSchema = AlterTableUtil.getTableSchema(entityMetadata.getDBRouteKey(), signTableName);
      // A missing table gets its key column and primary key constraint in one CREATE statement,
      // followed by five ALTERs. They add FClearText, FSignText, FuserId, FOrgID and fsignfield.
      if (null == tableSchema) {
         sb.append(String.format("CREATE TABLE %s (", signTableName));
         sb.append(pkFieldName).append(" ").append(pkFieldType).append(" NOT NULL,");
         sb.append("CONSTRAINT ");
         // The constraint name drops the first two characters of the table name, so "T_AB_X_SN"
         // gives "pk_AB_X_SN". A name of two characters or fewer is used whole.
         String pkName = "pk_" + (signTableName.length() > 2 ? signTableName.substring(2) : signTableName);
         sb.append(pkName);
         sb.append(String.format(" PRIMARY KEY(%s));", pkFieldName));
         sql = sb.toString();
         sqlList.add(new SqlObject(sql, new kd.bos.db.SqlParameter[0]));
         sql = String.format("ALTER TABLE %s ADD %s NCLOB NOT NULL;", signTableName, "FClearText");
         sqlList.add(new SqlObject(sql, new kd.bos.db.SqlParameter[0]));
         sql = String.format("ALTER TABLE %s ADD %s NCLOB NOT NULL;", signTableName, "FSignText");
         sqlList.add(new SqlObject(sql, new kd.bos.db.SqlParameter[0]));
         sql = String.format("ALTER TABLE %s ADD %s varchar(20) NOT NULL;", signTableName, "FuserId");
         sqlList.add(new SqlObject(sql, new kd.bos.db.SqlParameter[0]));
         sql = String.format("ALTER TABLE %s ADD %s bigint NOT NULL;", signTableName, "FOrgID");
         sqlList.add(new SqlObject(sql, new kd.bos.db.SqlParameter[0]));
         sql = String.format("ALTER TABLE %s ADD %s varchar(2000);", signTableName, "fsignfield");
         sqlList.add(new SqlObject(sql, new kd.bos.db.SqlParameter[0]));
      } else {
         // An existing table only gets the columns it lacks. A missing key column is added as a
         // plain NOT NULL column with no primary key constraint.
         if (!existsFieldInTableSchema(tableSchema, pkFieldName)) {
            sql = String.format("ALTER TABLE %s ADD %s " + pkFieldType + " NOT NULL;", signTableName, pkFieldName);
            sqlList.add(new SqlObject(sql, new kd.bos.db.SqlParameter[0]));
         }

         if (!existsFieldInTableSchema(tableSchema, "FClearText")) {
            sql = String.format("ALTER TABLE %s ADD %s NCLOB NOT NULL;", signTableName, "FClearText");
            sqlList.add(new SqlObject(sql, new kd.bos.db.SqlParameter[0]));
         }

         if (!existsFieldInTableSchema(tableSchema, "FSignText")) {
            sql = String.format("ALTER TABLE %s ADD %s NCLOB NOT NULL;", signTableName, "FSignText");
            sqlList.add(new SqlObject(sql, new kd.bos.db.SqlParameter[0]));
         }

         if (!existsFieldInTableSchema(tableSchema, "FuserId")) {
            sql = String.format("ALTER TABLE %s ADD %s varchar(20) NOT NULL;", signTableName, "FuserId");
            sqlList.add(new SqlObject(sql, new kd.bos.db.SqlParameter[0]));
         }

         if (!existsFieldInTableSchema(tableSchema, "FOrgID")) {
            sql = String.format("ALTER TABLE %s ADD %s bigint NOT NULL;", signTableName, "FOrgID");
            sqlList.add(new SqlObject(sql, new kd.bos.db.SqlParameter[0]));
         }

         if (!existsFieldInTableSchema(tableSchema, "fsignfield")) {
            sql = String.format("ALTER TABLE %s ADD %s varchar(2000);", signTableName, "fsignfield");
            sqlList.add(new SqlObject(sql, new kd.bos.db.SqlParameter[0]));
         }
      }

   }

   /**
    * Returns false for a null schema or an empty field name. Otherwise it looks up the name in the
    * table's column collection, and the column that is found is discarded.
    */
   private static boolean existsFieldInTableSchema(DbMetadataTable tableSchema, String fieldName) {
      boolean exists = false;
      if (tableSchema != null && !StringUtils.isEmpty(fieldName)) {
         DbMetadataColumn value = null;
         exists = tableSchema.getColumns().TryGetValue(fieldName, new RefObject(value));
      }

      return exists;
   }

   /**
    * The codes are java.sql.Types values. Any other code gives plain "NVARCHAR".
    */
   private String getPkFieldType(int sqlType) {
      String pkFieldType = null;
      switch(sqlType) {
      case Types.NVARCHAR:
         // genAlertSignTableSQL only passes NVARCHAR or BIGINT, so it never receives the other
         // cases.
         pkFieldType = "NVARCHAR(18)";
         break;
      case Types.BIGINT:
         pkFieldType = "BIGINT";
         break;
      case Types.INTEGER:
         pkFieldType = "INTEGER";
         break;
      case Types.VARCHAR:
         pkFieldType = "VARCHAR(18)";
         break;
      default:
         pkFieldType = "NVARCHAR";
      }

      return pkFieldType;
   }

   /**
    * Any hyperlink in the grid opens the editor for the current row, just as a double-click does.
    */
   public void hyperLinkClick(HyperLinkClickEvent e) {
      this.doModify();
   }

   /**
    * Saves a parameter map for the bill that holds only the isenablesignorg flag.
    */
   private static void updateBillParam(String formNumber, boolean isEnableSignOrg) {
      Map<String, Object> param = new HashMap();
      param.put("isenablesignorg", isEnableSignOrg);
      ParameterWriter.saveBillParameter(formNumber, param);
   }

   /**
    * A missing bill parameter, or a missing overall parameter, counts as disabled.
    */
   private static boolean isEnableSignOrg(String formNumber) {
      BillParam billParam = ParameterHelper.getBillParam(formNumber);
      return billParam != null && billParam.getOverallParam() != null && billParam.getOverallParam().isEnableSignOrg();
   }
}
