/*
 * Shows, for each organization in an org view tree, the values of chosen fields of a parameter
 * form and whether each value is locked, and lets the user toggle and save those locks. Creating
 * the form sets up the grid columns from the saved field selection and loads the start org. After
 * that, tree clicks, lazy tree expansion, the search box, the contains check box and the lock
 * check boxes all lead back to loadData or draw. These steps share state through the page cache:
 * the column keys, the ancestor and descendant org list, the parameter rows with lock flags, the
 * items and the drawn orgs. getSuperiorOrgs fills that org list, so it runs before draw, and Save
 * writes the cached lock flags for each org.
 */
package kd.bos.form.plugin.param;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.ParamCell;
import kd.bos.entity.param.ParamConvert;
import kd.bos.entity.param.ParamKey;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.entity.param.ParamRow;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.IInteService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.param.ParameterReader;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;

/**
 * 按组集团集团设置
 */
@Deprecated
public class ParameterDimenSetPlugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeClickListener, SearchEnterListener, TreeNodeQueryListener {

    /**
     * Grid column that holds the org display name; afterBindData sets its isFixed property.
     */
    private static final String ORG_FIELD = "orgfield";                                             // 组织字段
    private static final String BTN_SELECT = "btnselect";                                           // 选择按钮
    private static final String BTN_SAVE = "btnsave";                                               // 保存按钮
    private static final String BTN_TOOLBAR = "btntoolbar";                                         // 工具栏
    private static final String TREEENTRYENTITY_KEY = "treeentryentity";                            // 单据体标识
    /**
     * Number of entryfieldgroupap columns the grid has; initColumnFields hides every column from
     * fieldNames.size()+1 up to this index, so with 3 fields columns 4 to 20 are hidden.
     */
    public static final int MAX_COLUMN = 20;                                                        // 最多展示字段个数
    private static final String BOS_PARAMETER = "bos-parameter";                                    // 资源标识
    private static final String PARAMFORMID = "paramFormId";                                        // 参数窗体标识
    private static final String ORGID = "orgId";                                                    // 当前组织标识
    private static final String PARENTID = "parentid";                                              // 父ID
    private static final String ENTRYFIELDGROUPAP = "entryfieldgroupap";                            // 分组
    private static final String FIELDNAMES = "fieldNames";                                          // 字段集合
    /**
     * Prefix of the lock check box columns check1..checkN and of the lock keys put into each org
     * map by draw; propertyChanged recognises a lock edit by this prefix and strips it to get the
     * column number.
     */
    private static final String CHECK = "check";                                                    // 检查
    private static final String ID = "id";                                                          // ID
    private static final String TREEVIEWAP = "treeviewap";
    private static final String NAME = "name";
    private static final String CONTAINS = "contains";
    private static final String PARAMID = "paramId";
    private static final String VIEWTREETYPE = "viewTreeType";
    private static final String SEARCH_TEXT = "searchText";
    /**
     * Page cache key holding the list index of the match to focus when the same search text is
     * entered again.
     */
    private static final String SEARCH_TEXT_TIME = "searchText_time";
    /**
     * Page cache key holding the JSON list of tree nodes that matched the cached search text.
     */
    private static final String SEARCH_DATA = "searchData";
    private static final String BOS_ORG_STRUCTURE = "bos_org_structure";
    private static final String IDANDORGID = "id,org.id";
    private static final String ORG_NUMBER = "org.number";
    private static final String VIEW = "view";
    private static final String LONG_NUMBER = "longnumber";
    /**
     * Page cache key for the org last chosen by a tree click or a search; toggling contains
     * reloads this org rather than the start org.
     */
    private static final String TREE_NODE_CLICK_ORG_ID = "treeNodeClickOrgId";
    /**
     * Separator between org numbers in a longnumber path, split on in search to get each level.
     */
    private static final String EXCLAMATIONMARK = "!";
    private static final String ISLEAF = "isleaf";
    private static final String ORGNAME = "org.name";
    private static final String ORGFORID = "org.id";

    /**
     * Routes toolbar clicks to itemClick, grid row clicks and tree clicks to this plugin, lazy
     * child loading to queryTreeNodeChildren and Enter in the search box to search.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(BTN_TOOLBAR);
        AbstractGrid grid = this.getView().getControl(TREEENTRYENTITY_KEY);
        grid.addRowClickListener(this);

        TreeView tree = this.getControl(TREEVIEWAP);
        tree.addTreeNodeClickListener(this);
        tree.addTreeNodeQueryListener(this);

        Search search = this.getView().getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Cached before loading so that a later change of the contains check box reloads this org
        // and not the start org; the node id must be a numeric string because it is parsed as a
        // long.
        this.getPageCache().put(TREE_NODE_CLICK_ORG_ID, evt.getNodeId().toString());
        long orgId = Long.parseLong(evt.getNodeId().toString());
        loadData(orgId);
    }

    /**
     * 新建数据后初始化展示列并加载参数数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // When nothing is selected yet, initColumnFields opens the picker and returns false, so
        // the grid stays empty until closedCallBack loads it with the chosen fields.
        ParamPublishObject param = getParamPublishObject();
        if (initColumnFields(param.getSelectedFields())) {
            loadParaData();
        }
    }

    /**
     * 绑定数据事件处理
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        TreeEntryGrid treeEntryGrid = this.getView().getControl(TREEENTRYENTITY_KEY);
        // Shows the tree grid expanded so child org rows appear under their parents at once.
        treeEntryGrid.setCollapse(false);
        treeEntryGrid.setColumnProperty(ORG_FIELD, "isFixed", true);
    }

    /**
     * 单击事件
     *
     * @param evt 点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Select opens the field picker; Save writes the lock flags currently held in the page
        // cache, without reading the database again.
        switch (evt.getItemKey()) {
            case BTN_SELECT:
                showSelectForm();
                break;
            case BTN_SAVE:
                // The parameter entity named by paramFormId supplies field metadata, used here
                // only to find time range fields.
                String formId = (String) this.getView().getFormShowParameter().getCustomParam(PARAMFORMID);
                EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Entity), MetaCategory.Entity);
                // Rows come from the cache written by draw and propertyChanged, so Save stores
                // exactly the lock states last drawn or toggled.
                Map<ParamKey, ParamRow> rows = getRowsFromCache();
                // Groups lock flags as org id to (parameter key to locked), giving one database
                // write per org.
                Map<Long, Map<String, Boolean>> orgLockFields = new HashMap<>(16);
                for (Map.Entry<ParamKey, ParamRow> row : rows.entrySet()) {
                    ParamKey key = row.getKey();
                    // The first row seen for an org creates its map; later rows of that org add to
                    // the same map.
                    Map<String, Boolean> lockFields = orgLockFields.get(key.getOrgId());
                    if (lockFields == null) {
                        lockFields = new HashMap<>();
                    }
                    lockFields.put(key.getParam(), row.getValue().isLock());
                    orgLockFields.put(key.getOrgId(), lockFields);
                    Field<?> field = entityMetadata.getFieldByKey(key.getParam());
                    // A time range is one grid column but two stored keys, so its start and end
                    // keys get the same lock flag as the range row. start and end are the map
                    // already stored for this org at the put above, so for org 5 with a locked
                    // range key this yields {range:true, startKey:true, endKey:true}.
                    if (field instanceof TimeRangeField) {
                        String startDateFieldKey = ((TimeRangeField) field).getStartDateFieldKey();
                        String endDateFieldKey = ((TimeRangeField) field).getEndDateFieldKey();
                        Map<String, Boolean> start = orgLockFields.get(key.getOrgId());
                        start.put(startDateFieldKey, row.getValue().isLock());
                        orgLockFields.put(key.getOrgId(), start);
                        Map<String, Boolean> end = orgLockFields.get(key.getOrgId());
                        lockFields.put(endDateFieldKey, row.getValue().isLock());
                        orgLockFields.put(key.getOrgId(), end);

                    }
                }
                // Writes each org's map as JSON in its own transaction.
                updateParamLock(orgLockFields);
                // Shown only after every org was written, since an exception from a write leaves
                // this method first.
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ParameterDimenSetPlugin_0", BOS_PARAMETER));
                break;
            default:
                break;
        }
    }

    /**
     * 回调方法
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // Return data of the picker opened by showSelectForm; null return data leaves the
        // selection and the grid unchanged.
        Object retData = closedCallBackEvent.getReturnData();
        if (retData == null) {
            return;
        }

        Map<String, Object> data = (Map<String, Object>) retData;
        // A comma separated list of field ids, the same form initColumnFields splits.
        String fields = data.get("selectedFields").toString();
        // 第一次弹出参数选择界面。(说明是第一次启用集团管控要进行选择哪些参数进行集团管控)
        boolean first = Boolean.parseBoolean(data.get("first").toString());
        // 保存用户的选择结果
        saveSelectedParams(fields);

        // 为每列赋值
        if (initColumnFields(fields)) {
            // On the first selection the whole view is built with loadParaData, including the tree
            // root; later selections just reload the start org given by the orgId custom parameter
            // with loadData.
            if (first) {
                loadParaData();
            } else {
                long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam(ORGID).toString());
                loadData(orgId);
            }
        }

    }

    /**
     * 显示选择框
     */
    private void showSelectForm() {
        // Opens bos_param_select modally with the parameter form id and the current selection, so
        // the picker knows the form and the fields already chosen; the selectParams callback
        // routes its result to closedCallBack.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_param_select");
        parameter.setCustomParam(PARAMFORMID, this.getView().getFormShowParameter().getCustomParam(PARAMFORMID));
        parameter.setCustomParam("selectedFields", getParamPublishObject().getSelectedFields());

        parameter.setCloseCallBack(new CloseCallBack(this, "selectParams"));

        this.getView().showForm(parameter);
    }

    /**
     * 加载数据
     */
    private void loadParaData() {
        // 子组织集合
        long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam(ORGID).toString());
        // Builds the tree root for the start org and its direct children, loads the parameter rows
        // for the start org and all its descendants, and draws the start org alone or with its
        // descendants, depending on contains.
        TreeView treeView = this.getControl(TREEVIEWAP);
        String viewType = (String) this.getView().getFormShowParameter().getCustomParam(VIEWTREETYPE);
        // The full name joins the levels with '_'; only the part after the last '_' is shown, so
        // "Group_East_Shanghai" gives "Shanghai", and a name without '_' is kept whole because
        // lastIndexOf returns -1.
        String orgName = OrgServiceHelper.getOrgFullName(viewType, orgId);
        List<Map<String, Object>> newOrgs = new ArrayList<>();
        List<Map<String, Object>> orgs = OrgViewServiceHelper.getAllChildrenData(String.valueOf(orgId), viewType);
        Map<String, Object> parentOrg = new HashMap<>();
        parentOrg.put(ID, orgId);
        // Parent id 0 makes the start org a top level row in the tree grid.
        parentOrg.put(PARENTID, 0);
        parentOrg.put(NAME, orgName.substring(orgName.lastIndexOf('_') + 1, orgName.length()));
        newOrgs.add(parentOrg);

        // contains decides only which rows are shown; the parameter rows below are still loaded
        // for every descendant, because orgs is used for that.
        if (((Boolean) this.getModel().getValue(CONTAINS)).booleanValue()) {
            newOrgs.addAll(orgs);
        }
        TreeNode root = new TreeNode("", String.valueOf(orgId), orgName.substring(orgName.lastIndexOf('_') + 1, orgName.length()));
        treeView.addNode(root);
        treeView.focusNode(root);
        treeView.expand(String.valueOf(orgId));
        List<TreeNode> tnList = new ArrayList<>();
        // Only direct children become tree nodes; entries with id "0" are skipped, and a non leaf
        // child (isleaf "0") gets an empty children list so the tree shows an expander and asks
        // queryTreeNodeChildren for its children later.
        for (Map<String, Object> org : orgs) {
            if (String.valueOf(orgId).equals(String.valueOf(org.get(PARENTID)))) {
                String id = String.valueOf(org.get(ID));
                if ("0".equals(id)) {
                    continue;
                }
                TreeNode tn = new TreeNode(String.valueOf(org.get(PARENTID)), id, String.valueOf(org.get(NAME)));
                if ("0".equals(String.valueOf(org.get(ISLEAF)))) {
                    tn.setChildren(new ArrayList<>());
                }
                tnList.add(tn);
            }
        }
        treeView.addNodes(tnList);
        // 子组织加上自己
        orgs.add(parentOrg);
        List<Long> orgList = new ArrayList<>(10);
        for (Map<String, Object> org : orgs) {
            // Ids are cast to Long, so every id in these maps has to be a Long.
            orgList.add((Long) org.get(ID));
        }
        if (!orgs.isEmpty()) {
            String formId = (String) this.getView().getFormShowParameter().getCustomParam(PARAMFORMID);
            String paramId = (String) this.getView().getFormShowParameter().getCustomParam(PARAMID);
            // 所有子组织参数
            DynamicObjectCollection collection = ParameterUtils.queryAllOrgParams(orgList, viewType, paramId);
            List<Map<String, Object>> orgParams = ParameterHelper.getOrgsFormatParams(collection, formId);

            // The error is only shown; loading goes on, so rows inherited from the superior orgs
            // can still fill the grid.
            if (orgParams == null || orgParams.isEmpty()) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("当前组织未保存参数方案，不能启用集团管控，请返回参数配置界面保存参数。",
                                "ParameterDimenSetPlugin_1", BOS_PARAMETER));
            }
            // 所有参数项
            List<String> paramItems = ParamConvert.getParamItems(formId);
            // 所有组织参数
            Map<ParamKey, ParamRow> rows = ParamConvert.getParamFormatRows(orgParams, paramItems);

            // 取得根结点到当前结点所有参数
            List<Long> supOrgs = getSuperiorOrgs(orgId, viewType, orgs);
            // Rows for the chain from the start org up to the top are merged last, and putAll
            // replaces entries with equal keys, so these rows win over the ones from
            // queryAllOrgParams for those orgs.
            rows.putAll(ParameterUtils.getOrgParamRows(formId, viewType, paramId, supOrgs));

            // draw sets many cell values, so it runs between beginInit and endInit, the model's
            // mode for loading values from code.
            this.getModel().beginInit();
            draw(newOrgs, paramItems, rows);
            this.getModel().endInit();
        }
    }

    /*
     * 获取上级组织
     *
     * 作为最底级组织所有参数值去取对应上级组织值。如果上级也未设值则再向上查找。
     */
    private List<Long> getSuperiorOrgs(long orgId, String viewType, List<Map<String, Object>> subOrgs) {
        // Walks up from orgId through the first superior at each step until there is none or the
        // id is 0, so 300 under 200 under 100 gives [300, 200, 100]. It then loads the org
        // structure records of that chain in this view, appends the given orgs except orgId, and
        // caches the result as allOrgs for the value lookups in draw. Only the chain is returned.
        List<Long> orgIds = new ArrayList<>(10);

        long currentId = orgId;
        while (currentId != 0) {
            orgIds.add(currentId);

            // 存在上级返回，ids为空则没有上级返回
            List<Long> ids = OrgUnitServiceHelper.getSuperiorOrgs(viewType, currentId);
            if (ids == null || ids.isEmpty()) {
                break;
            }
            // When an org has more than one superior, only the first is followed.
            currentId = ids.get(0);
        }
        QFilter filter = new QFilter("org", "in", orgIds);
        QFilter filter2 = new QFilter("view.number", "=", viewType);
        QFilter[] qFilters = new QFilter[]{filter, filter2};
        List<Map<String, Object>> supOrgs = ParameterHelper.getOrgStructureByFilter(qFilters);
        // orgId is left out here because the structure query above already returned it as part of
        // the chain.
        supOrgs.addAll(subOrgs.stream().filter(org -> Long.parseLong(org.get(ID).toString()) != orgId)
                .collect(Collectors.toList()));
        // This cache write is a side effect that draw depends on, so the method has to run before
        // each draw that follows a load.
        this.getPageCache().put("allOrgs", SerializationUtils.toJsonString(supOrgs));
        return orgIds;
    }

    /**
     * 除去分组控制字段
     *
     * @param allFields
     */
    private void removeGroupControlFields(List<String> allFields) {
        // gcLockFieldKey is a comma separated list of field keys; each matching entry, including
        // repeats, is removed in place, so group-controlled fields get no column.
        String gcFields = (String) this.getView().getFormShowParameter().getCustomParam("gcLockFieldKey");
        if (StringUtils.isBlank(gcFields) || allFields == null || allFields.isEmpty()) {
            return;
        }

        String[] gcFieldArr = gcFields.split(",");
        for (String f : gcFieldArr) {
            allFields.removeIf(item -> item.equals(f));
        }
    }

    /**
     * 初始化界面展示字段
     *
     * @param fields 展示字段列表
     */
    private boolean initColumnFields(String fields) {
        // A blank selection gives an empty array, so no column is shown, all 20 are hidden and the
        // picker is opened below.
        String[] fieldArr = new String[0];
        if (StringUtils.isNotBlank(fields)) {
            fieldArr = fields.split(",");
        }
        String paramId = (String) this.getView().getFormShowParameter().getCustomParam(PARAMFORMID);
        // Reads the parameter form's design metadata, whose field controls map selected field ids
        // to keys and supply column headers.
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(paramId, MetaCategory.Form), MetaCategory.Form);
        formMetadata.createIndex();
        List<ControlAp<?>> controlAps = formMetadata.getItems();

        // Keeps the order of the selection; ids that match no field control are dropped, so later
        // fields move left one column.
        List<String> fieldNames = replaceFieldName(controlAps, fieldArr);
        // 去除分组参数
        removeGroupControlFields(fieldNames);
        TreeEntryGrid treeEntryGrid = this.getView().getControl(TREEENTRYENTITY_KEY);
        Map<String, Object> header = null;
        // Column i (entryfieldgroupap1 upward) shows the i-th of fieldNames, the fields left after
        // unmatched and group-controlled ones were dropped, and takes its header from that field.
        for (int i = 1; i < fieldNames.size() + 1; i++) {
            String field = fieldNames.get(i - 1);
            LocaleString ls = getFieldNameByKey(field, controlAps);
            header = new HashMap<>();
            header.put("en_US", ls.getLocaleValue_en());
            header.put("zh_TW", ls.getLocaleValue_zh_TW());
            header.put("zh_CN", ls.getLocaleValue_zh_CN());
            // Headers are set for three locales from the field's LocaleString.
            treeEntryGrid.setColumnProperty(ENTRYFIELDGROUPAP + i, "header", header);
            // 可见
            treeEntryGrid.setColumnProperty(ENTRYFIELDGROUPAP + i, "visible", true);
        }

        for (int i = fieldNames.size() + 1; i <= MAX_COLUMN; i++) {
            treeEntryGrid.setColumnProperty(ENTRYFIELDGROUPAP + i, "visible", false);
        }

        // The list index plus one is the column number used by draw and propertyChanged, so all
        // three must read this same cached list.
        this.getPageCache().put(FIELDNAMES, SerializationUtils.toJsonString(fieldNames));
        // Returns false after opening the picker so callers skip loading data; the grid is
        // refreshed to show the hidden columns.
        if (StringUtils.isBlank(fields)) {
            showSelectForm();
            this.getView().updateView(TREEENTRYENTITY_KEY);
            return false;
        }
        return true;
    }

    /**
     * 绘制前端展现
     *
     * @param orgs 所有组织
     */
    private void draw(List<Map<String, Object>> orgs, List<String> paramItems, Map<ParamKey, ParamRow> rows) {
        // Fills the tree grid in two passes: first each org map gets its resolved value and lock
        // flags, then one grid row is created per org and its cells and editability are set. It
        // also caches rows, items and orgs for propertyChanged and Save.
        String formId = (String) this.getView().getFormShowParameter().getCustomParam(PARAMFORMID);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Entity), MetaCategory.Entity);
        // With no rows the grid is left as it is, but the caches below are still rewritten.
        if (!rows.isEmpty()) {

            List<String> fieldNames = SerializationUtils.fromJsonStringToList(getPageCache().get(FIELDNAMES), String.class);
            List<Map<String, Object>> allOrgs = SerializationUtils.fromJsonStringToList(getPageCache().get("allOrgs"),
                    Map.class);
            // 数据填充
            for (Map<String, Object> org : orgs) {
                // For each org and each parameter item, the value is resolved, falling back to
                // superior orgs through allOrgs, and stored under the item key, with lock flags
                // under check/isOwnCheck/isOwnValue plus the column number. With fieldNames [a,
                // b], item b uses check2, and an item with no column uses index 0, as in check0.
                long id = Long.parseLong(org.get(ID).toString());
                for (String item : paramItems) {
                    // The value is resolved through allOrgs, cached by getSuperiorOrgs, so
                    // getSuperiorOrgs must run before draw on every load path.
                    ParamCell cell = ParamConvert.getParamValue(rows, id, item, allOrgs);
                    // One unresolved cell stops the whole draw, leaving the grid and the caches as
                    // they were.
                    if (cell == null) {
                        this.getView().showTipNotification(ResManager.loadResFormat("请先保存参数值。id=%1,item=%2", "ParameterDimenSetPlugin_2", BOS_PARAMETER, id, item));
                        return;
                    }
                    org.put(cell.getKey().getParam(), cell.getValue());
                    org.put(CHECK + (fieldNames.indexOf(item) + 1), cell.isLock());
                    org.put("isOwnCheck" + (fieldNames.indexOf(item) + 1), cell.isOwnLock());
                    org.put("isOwnValue" + (fieldNames.indexOf(item) + 1), cell.isOwnValue());
                }
            }
            // The grid is rebuilt from scratch, and row i of the new entry rows takes orgs.get(i).
            getModel().deleteEntryData(TREEENTRYENTITY_KEY);
            this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY_KEY, orgs.size());
            DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY_KEY);
            for (int i = 0; i < orgs.size(); i++) {
                Map<String, Object> org = orgs.get(i);
                DynamicObject target = treeEntryEntity.get(i);
                target.set(ID, org.get(ID));
                // pid links each row to its parent org so the tree grid nests rows; 0 marks a top
                // row.
                target.set("pid", org.get(PARENTID));
                target.set(ORG_FIELD, org.get(NAME));
                for (int j = 1; j < fieldNames.size() + 1; j++) {
                    String fieldName = fieldNames.get(j - 1);
                    Field<?> field = entityMetadata.getFieldByKey(fieldName);
                    // A time range column joins the formatted start and end seconds, for example
                    // 3600 and 7200 give "01:00:00~02:00:00" in the user's time format, and stays
                    // empty unless both ends format. Its lock is taken from the start key.
                    if (field instanceof TimeRangeField) {
                        String startDateFieldKey = ((TimeRangeField) field).getStartDateFieldKey();
                        ParamCell startCell = ParamConvert.getParamValue(rows, Long.parseLong(org.get(ID).toString()), startDateFieldKey, allOrgs);
                        Object startValue = startCell.getValue();
                        String endDateFieldKey = ((TimeRangeField) field).getEndDateFieldKey();
                        ParamCell endCell = ParamConvert.getParamValue(rows, Long.parseLong(org.get(ID).toString()), endDateFieldKey, allOrgs);
                        Object endValue = endCell.getValue();
                        String time = "";
                        // The cast expects both stored values to be Integer seconds or null.
                        String startTime = formatTime((Integer) startValue);
                        String endTime = formatTime((Integer) endValue);
                        if (StringUtils.isNotBlank(startTime) && StringUtils.isNotBlank(endTime)) {
                            time = startTime + '~' + endTime;
                        }
                        target.set("textfield" + j, time);

                        target.set("check" + j, startCell.isLock());
                        // A lock that comes from another org (locked, but not this org's own lock)
                        // cannot be changed in this row, so the check box is disabled.
                        if (startCell.isLock()) {
                            if (!startCell.isOwnLock()) {
                                FieldEdit edit = this.getView().getControl("check" + j);
                                edit.setEnable("", false, i);
                            }
                        }

                    } else if (field instanceof BasedataPropField) {
                        // For this field type the value shown is that of the base data field it
                        // refers to, and its check box is disabled in every row.
                        String refId = ((BasedataPropField) field).getRefBaseFieldId();
                        String refFieldKey = entityMetadata.getFieldById(refId).getKey();
                        ParamCell cell = ParamConvert.getParamValue(rows, Long.parseLong(org.get(ID).toString()), refFieldKey, allOrgs);
                        target.set("textfield" + j, cell.getValue());
                        target.set("check" + j, cell.isLock());

                        FieldEdit edit = this.getView().getControl("check" + j);
                        edit.setEnable("", false, i);
                    } else {
                        target.set("textfield" + j, org.get(fieldName));
                        target.set("check" + j, org.get(CHECK + j));

                        // The check box is disabled when the row has no lock flag, or when it is
                        // locked by another org; own locks and unlocked cells stay editable.
                        if (org.get(CHECK + j) == null || ((boolean) org.get(CHECK + j) && !(boolean) org.get("isOwnCheck" + j))) {
                            FieldEdit edit = this.getView().getControl("check" + j);
                            edit.setEnable("", false, i);
                        }
                    }
                    // Values cannot be edited in this grid; only lock check boxes can be.
                    FieldEdit textFieldEdit = this.getView().getControl("textfield" + j);
                    textFieldEdit.setEnable("", false, i);
                }
            }
        }
        this.getView().updateView(TREEENTRYENTITY_KEY);
        // ParamKey keys do not survive JSON as map keys, so getRowsFromCache rebuilds the keys
        // from each row's own key field.
        this.getPageCache().put("rows", SerializationUtils.toJsonString(rows));
        this.getPageCache().put("paramItems", SerializationUtils.toJsonString(paramItems));
        this.getPageCache().put("orgs", SerializationUtils.toJsonString(orgs));
    }

    /*
     * 将秒数转换为HH:mm:ss格式的时间
     */
    private String getTime(Integer time) {

        // Splits seconds into hours, minutes and seconds, padding each to two digits, for example
        // 3725 gives 1 h, 125 s left, then 2 min and 5 s, "01:02:05". Hours do not wrap, so 90000
        // gives "25:00:00"; null or negative gives "0", but formatTime filters those out first.
        if (time == null || time < 0) {
            return "0";
        }
        Integer hour = time / 3600;
        time = time % 3600;
        Integer minutes = time / 60;
        Integer second = time % 60;

        return (hour < 10 ? "0" : "") + hour + ':' + (minutes < 10 ? "0" : "") + minutes + ':' + (second < 10 ? "0" : "") + second;
    }

    /*
     * 按当前用户的时间格式格式化秒数表示的时间
     */
    private String formatTime(Integer time) {
        // Turns seconds into HH:mm:ss, parses that as a clock time and formats it with the current
        // user's timeFormat pattern. Null or negative input, or a parse failure, gives an empty
        // string. SimpleDateFormat is lenient by default, so more than 23 hours rolls into the
        // next day and only the clock part shows.
        if (time == null || time < 0) {
            return "";
        } else {
            String result = getTime(time);
            IInteService inteService = ServiceFactory.getService(IInteService.class);
            Long userId = RequestContext.get().getCurrUserId();
            Map<String, String> timeFormat = inteService.getTimeFormat(userId);
            try {
                Date d = new SimpleDateFormat("HH:mm:ss").parse(result);
                return new SimpleDateFormat(timeFormat.get("timeFormat")).format(d);
            } catch (ParseException e) {
                return "";
            }
        }
    }

    /**
     * 字段变化事件处理，目前在该场景是对勾选框操作
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A lock check box edit updates the cached rows for that org and column and redraws the
        // whole grid from the cached orgs. A contains edit reloads the current org instead.
        IDataEntityProperty prop = e.getProperty();
        if (prop instanceof BooleanProp && prop.getName().startsWith(CHECK)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // The id cell of the changed row holds the org id set by draw.
            long orgId = (long) this.getModel().getValue(ID, rowIndex);
            boolean isLock = false;
            // A null new value counts as unlocked.
            if (e.getChangeSet()[0].getNewValue() != null) {
                isLock = (boolean) e.getChangeSet()[0].getNewValue();
            }

            String paramItemsCache = getPageCache().get("paramItems");
            // No cached items means draw has not run yet, so there are no rows to update and the
            // edit is ignored.
            if (StringUtils.isBlank(paramItemsCache)) {
                return;
            }
            List<String> paramItems = SerializationUtils.fromJsonStringToList(paramItemsCache, String.class);
            List<Map<String, Object>> orgs = SerializationUtils.fromJsonStringToList(getPageCache().get("orgs"), Map.class);
            List<String> fieldNames = SerializationUtils.fromJsonStringToList(getPageCache().get(FIELDNAMES), String.class);
            Map<ParamKey, ParamRow> rows = getRowsFromCache();

            // Property name "check12" gives 12, which points to fieldNames.get(11), the key shown
            // in column 12.
            int index = Integer.parseInt(prop.getName().replace(CHECK, ""));
            ParamConvert.updateLock(fieldNames.get(index - 1), orgId, isLock, rows);

            this.getModel().beginInit();
            draw(orgs, paramItems, rows);
            this.getModel().endInit();
            // The updated rows are cached for Save and the next toggle.
            this.getPageCache().put("rows", SerializationUtils.toJsonString(rows));
        } else if (CONTAINS.equals(prop.getName())) {
            // Reloads the org last chosen in the tree or search when there is one, else the start
            // org from the orgId custom parameter.
            String treeNodeClickOrgId = this.getPageCache().get(TREE_NODE_CLICK_ORG_ID);
            long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam(ORGID).toString());
            if (treeNodeClickOrgId != null) {
                orgId = Long.parseLong(treeNodeClickOrgId);
            }
            loadData(orgId);
        }
    }

    /**
     * 从缓存中取得数据
     *
     * @return 表格数据
     */
    private Map<ParamKey, ParamRow> getRowsFromCache() {
        // JSON gives plain maps, so each entry's value map is read for key.param, key.orgId, value
        // and lock and turned back into a ParamKey and ParamRow. A missing or blank cache gives an
        // empty map, and Save then writes nothing.
        Map<ParamKey, ParamRow> newRows = new HashMap<>();
        String rowsObj = this.getPageCache().get("rows");
        if (StringUtils.isNotBlank(rowsObj)) {
            Map<ParamKey, ParamRow> rows = (Map<ParamKey, ParamRow>) SerializationUtils.fromJsonString(rowsObj, Map.class);
            for (Map.Entry<ParamKey, ParamRow> row : rows.entrySet()) {
                Map<String, Object> obj = (Map<String, Object>) row.getValue();
                Map<String, Object> keyMap = (Map<String, Object>) obj.get("key");
                ParamKey key = new ParamKey(keyMap.get("param").toString(), Long.parseLong(keyMap.get("orgId").toString()));
                // lock is cast to Boolean; a row stored without it comes back with a null lock.
                ParamRow tmpRow = new ParamRow(key, obj.get("value"), (Boolean) obj.get("lock"));
                newRows.put(key, tmpRow);
            }
        }
        return newRows;
    }

    /**
     * 获取组织对应的参数
     *
     * @param org   组织
     * @param orgs  所有组织
     * @param rows  参数
     * @return 获取到的参数
     */
    private Map<String, Object> getOrgParams(Map<String, Object> org, List<Map<String, Object>> orgs, List<Map<String, Object>> rows) {
        // Returns the rows entry whose orgId equals the org's id; if none, it repeats the search
        // for the org's parent found in orgs, and returns null when no org on that chain has an
        // entry. equals compares boxed values, so the ids must be of the same type.
        for (Map<String, Object> param : rows) {
            if (param.get(ORGID).equals(org.get(ID))) {
                return param;
            }
        }

        for (Map<String, Object> tmpOrg : orgs) {
            if (org.get(PARENTID).equals(tmpOrg.get(ID))) {
                return getOrgParams(tmpOrg, orgs, rows);
            }
        }
        return null;
    }

    /**
     * 转换为字段key
     *
     * @param aps
     * @param fields
     * @return
     */
    private List<String> replaceFieldName(List<ControlAp<?>> aps, String[] fields) {
        // For each field id in order, the key of the first field control with that field id is
        // added; an id with no control adds nothing, and a repeated id adds its key again.
        List<String> result = new ArrayList<>();
        FieldAp fap;
        for (int i = 0; i < fields.length; i++) {
            for (ControlAp<?> ap : aps) {
                if (ap instanceof FieldAp) {
                    fap = (FieldAp) ap;
                    if (fap.getFieldId().equals(fields[i])) {
                        result.add(ap.getKey());
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 通过字段key取字段中文名称
     *
     * @param fieldKey
     * @param controlAps
     * @return
     */
    private LocaleString getFieldNameByKey(String fieldKey, List<ControlAp<?>> controlAps) {
        // Returns the name of the first field control with this key.
        for (ControlAp<?> ap : controlAps) {
            if (ap instanceof FieldAp && ap.getKey().equals(fieldKey)) {
                return ap.getName();
            }
        }
        // Falls back to a generic "parameter" caption when no field has the key.
        return new LocaleString(ResManager.loadKDString("参数", "ParameterDimenSetPlugin_3", BOS_PARAMETER));
    }

    /**
     * 取得参数窗体的序列化对象
     *
     * @return 序列化对象
     */
    private ParamPublishObject getParamPublishObject() {
        // The published object holds the stored field selection that drives the columns.
        String formId = (String) this.getView().getFormShowParameter().getCustomParam(PARAMFORMID);
        return ParameterReader.getParameterObjByFormId(formId);
    }

    /**
     * 保存用户选择哪些字段启用了集团管控
     *
     * @param fields 启用集团管控的字段
     */
    private void saveSelectedParams(String fields) {
        // Stores the selection for the parameter form before columns are rebuilt, so the next
        // opening of the form and of the picker start from it.
        String formId = (String) this.getView().getFormShowParameter().getCustomParam(PARAMFORMID);
        ParameterHelper.saveSysParameterFieldsByFormId(formId, fields);
    }

    /**
     * 更新参数方案表中参数锁定信息
     *
     * @param lockFields 各组织的参数锁定信息
     */
    private void updateParamLock(Map<Long, Map<String, Boolean>> lockFields) {
        // For each org, looks up the row for org, view type, both book ids 0 and the paramId
        // parameter. If none exists it inserts one with a new Uuid16 id and the lock JSON;
        // otherwise it updates the lock JSON. Each write runs in its own new transaction, so orgs
        // written earlier stay written if a later one fails.
        String viewTreeType = (String) this.getView().getFormShowParameter().getCustomParam(VIEWTREETYPE);
        // "paramId" is the same custom parameter as PARAMID.
        String paramId = (String) this.getView().getFormShowParameter().getCustomParam("paramId");
        int accountBook = 0;
        int acctingBook = 0;
        for (Map.Entry<Long, Map<String, Boolean>> field : lockFields.entrySet()) {
            String sql = " SELECT FDATA FROM T_BAS_SYSPARAMETER WHERE FORGID=? AND FVIEWTYPEID=? AND FACCTBOOKID=? AND FACCTINGBOOKID=? AND FPARAMID=? ";
            List<SqlParameter> params = new ArrayList<>();
            params.add(new SqlParameter(":FORGID", java.sql.Types.BIGINT, field.getKey()));
            params.add(new SqlParameter(":FVIEWTYPEID", java.sql.Types.VARCHAR, viewTreeType));
            params.add(new SqlParameter(":FACCTBOOKID", java.sql.Types.INTEGER, accountBook));
            params.add(new SqlParameter(":FACCTINGBOOKID", java.sql.Types.INTEGER, acctingBook));
            params.add(new SqlParameter(":FPARAMID", java.sql.Types.VARCHAR, paramId));
            DynamicObjectCollection existData = SingleORM.query(null, sql, params.toArray(new SqlParameter[params.size()]));
            if (existData == null || existData.isEmpty()) {
                sql = "insert into T_BAS_SYSPARAMETER(FID,FORGID,FVIEWTYPEID,FACCTBOOKID,FACCTINGBOOKID,FPARAMID,FLOCKFIELDS) values(?,?,?,?,?,?,?)";
                // Parameters are bound by position: FID goes in front and FLOCKFIELDS at the end,
                // matching the insert column list.
                params.add(0, new SqlParameter(":FID", java.sql.Types.VARCHAR, Uuid16.create().toString()));
                params.add(new SqlParameter(":FLOCKFIELDS", java.sql.Types.VARCHAR, SerializationUtils.toJsonString(field.getValue())));
                try (TXHandle txHandle = TX.requiresNew()) {
                    DB.execute(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]));
                }
            } else {
                sql = "update T_BAS_SYSPARAMETER set FLOCKFIELDS=? where FORGID=? and FVIEWTYPEID=? and FACCTBOOKID=? and FACCTINGBOOKID=? and FPARAMID=?";
                // FLOCKFIELDS goes in front, matching its ? in SET before the five WHERE values.
                params.add(0, new SqlParameter(":FLOCKFIELDS", java.sql.Types.VARCHAR, SerializationUtils.toJsonString(field.getValue())));
                try (TXHandle txHandle = TX.requiresNew()) {
                    DB.update(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]));
                }
            }
        }
    }

    /**
     * 加载数据
     *
     * @param orgId 组织标识
     */
    private void loadData(long orgId) {
        // 子组织集合
        String viewType = (String) this.getView().getFormShowParameter().getCustomParam(VIEWTREETYPE);
        // Adds the org's direct children to the tree without adding a root node, then draws the
        // org alone or with its descendants. At the parameter root only its first level children
        // are added as rows; elsewhere every descendant is. Parameter rows are loaded only for the
        // orgs drawn.
        TreeView treeView = this.getControl(TREEVIEWAP);
        String orgName = OrgServiceHelper.getOrgFullName(viewType, orgId);
        List<Map<String, Object>> orgs = new ArrayList<>(10);
        List<Map<String, Object>> subOrgs = OrgViewServiceHelper.getAllChildrenData(String.valueOf(orgId), viewType);
        Map<String, Object> currentOrg = new HashMap<>(16);
        currentOrg.put(ID, orgId);
        currentOrg.put(PARENTID, 0);
        currentOrg.put(NAME, orgName.substring(orgName.lastIndexOf('_') + 1, orgName.length()));
        orgs.add(currentOrg);
        List<TreeNode> tnList = new ArrayList<>(10);
        for (Map<String, Object> org : subOrgs) {
            if (String.valueOf(orgId).equals(String.valueOf(org.get(PARENTID)))) {
                String id = String.valueOf(org.get(ID));
                if ("0".equals(id)) {
                    continue;
                }
                TreeNode tn = new TreeNode(String.valueOf(org.get(PARENTID)), id, String.valueOf(org.get(NAME)));
                if ("0".equals(String.valueOf(org.get(ISLEAF)))) {
                    tn.setChildren(new ArrayList<>());
                }
                tnList.add(tn);
            }
        }
        treeView.addNodes(tnList);
        treeView.expand(String.valueOf(orgId));
        // Focuses by id, using a new node with an empty parent id.
        treeView.focusNode(new TreeNode("", String.valueOf(orgId), orgName.substring(orgName.lastIndexOf('_') + 1, orgName.length())));

        if (((Boolean) this.getModel().getValue(CONTAINS)).booleanValue()) {
            /*
            如果当前组织是根组织，则默认将一级子组织加入进来进行展示，往下的子组织需要单击一级子组织进行加载展示显示
             */
            long rootOrgId = ParameterOrgUtils.getParamRootOrgId();
            // At the root only direct children with a nonzero id are shown; deeper levels appear
            // after clicking a child.
            if (orgId == rootOrgId) {
                List<Map<String, Object>> newSubOrgs = new ArrayList<>(10);
                for (Map<String, Object> so : subOrgs) {
                    if ((String.valueOf(rootOrgId)).equals(so.get(PARENTID).toString()) &&
                            !"0".equals(so.get(ID).toString())) {
                        newSubOrgs.add(so);
                    }
                }
                orgs.addAll(newSubOrgs);
            } else {
                orgs.addAll(subOrgs);
            }
        }
        // Unlike loadParaData, only the drawn orgs are queried for their own rows.
        List<Long> orgList = new ArrayList<>(10);
        for (Map<String, Object> org : orgs) {
            orgList.add((Long) org.get(ID));
        }
        if (!orgs.isEmpty()) {
            String formId = (String) this.getView().getFormShowParameter().getCustomParam(PARAMFORMID);
            String paramId = (String) this.getView().getFormShowParameter().getCustomParam(PARAMID);
            // 所有子组织参数
            DynamicObjectCollection collection = ParameterUtils.queryAllOrgParams(orgList, viewType, paramId);
            List<Map<String, Object>> orgParams = ParameterHelper.getOrgsFormatParams(collection, formId);

            // 所有参数项
            List<String> paramItems = ParamConvert.getParamItems(formId);
            // 所有组织参数
            Map<ParamKey, ParamRow> rows = ParamConvert.getParamFormatRows(orgParams, paramItems);

            // 取得根结点到当前结点所有参数
            List<Long> supOrgs = getSuperiorOrgs(orgId, viewType, orgs);
            // Chain rows from the org up to the top replace equal keys, as in loadParaData.
            rows.putAll(ParameterUtils.getOrgParamRows(formId, viewType, paramId, supOrgs));

            this.getModel().beginInit();
            draw(orgs, paramItems, rows);
            this.getModel().endInit();
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Matches org names under the start org and focuses a match. The first Enter with new text
        // finds, caches and focuses the first match, and each further Enter with the same text
        // moves to the next one. With 3 matches the stored index goes 1, 2, 3; when it is 3, size
        // 3 is not above it, so the first match is shown again and the index resets to 1.
        TreeView treeView = this.getControl(TREEVIEWAP);
        String searchTextFromCache = this.getPageCache().get(SEARCH_TEXT);
        String searchTextTimeString = this.getPageCache().get(SEARCH_TEXT_TIME);
        String searchIdAndOrgIdAndOrgName = "id,org.id,org.name";
        int searchTextTime = 1;
        String viewType = (String) this.getView().getFormShowParameter().getCustomParam(VIEWTREETYPE);
        if (StringUtils.isNotBlank(searchTextTimeString)) {
            searchTextTime = Integer.parseInt(searchTextTimeString);
        }
        String searchText = searchEnterEvent.getText();
        // Same text as last time: step through the cached matches instead of searching again.
        if (searchText.equals(searchTextFromCache)) {
            String searchDataString = this.getPageCache().get(SEARCH_DATA);
            List<TreeNode> list = new ArrayList<>();
            // With no cached list, nothing is focused and an empty list is cached, so the next
            // Enter with this text shows the not found tip.
            if (searchDataString != null) {
                list = SerializationUtils.fromJsonStringToList(searchDataString, TreeNode.class);
                if (!list.isEmpty()) {
                    if (list.size() > searchTextTime) {
                        TreeNode focusNode = list.get(searchTextTime);
                        // longnumber lists org numbers from the top level down, joined by '!'; it
                        // is used to load and expand every level above the match so the focused
                        // node is visible.
                        String longNumber = focusNode.getLongNumber();
                        String[] number = null;
                        if (StringUtils.isNotBlank(longNumber)) {
                            number = longNumber.split(EXCLAMATIONMARK);
                            // Structure records for each number on the path, which are expanded
                            // below.
                            Map<Object, DynamicObject> parentOrgs = BusinessDataServiceHelper.loadFromCache(BOS_ORG_STRUCTURE, IDANDORGID, new QFilter[]{new QFilter(VIEW, "=", Long.parseLong(viewType)), new QFilter(ORG_NUMBER, "in", number)});
                            // Reads number[0] and number[1], so the path must have at least two
                            // levels; the second level org's descendants are added to the tree.
                            DynamicObject firstLevelOrg = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG_STRUCTURE, IDANDORGID, new QFilter[]{new QFilter(VIEW, "=", Long.parseLong(viewType)), new QFilter(ORG_NUMBER, "=", number[0])});
                            DynamicObject secondLevelOrg = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG_STRUCTURE, searchIdAndOrgIdAndOrgName, new QFilter[]{new QFilter(VIEW, "=", Long.parseLong(viewType)), new QFilter(ORG_NUMBER, "=", number[1])});
                            List<Map<String, Object>> subOrgs = OrgViewServiceHelper.getAllChildrenData(secondLevelOrg.getString(ORGFORID), viewType);
                            List<TreeNode> tnList = new ArrayList<>();
                            for (Map<String, Object> org : subOrgs) {
                                String id = String.valueOf(org.get(ID));
                                if ("0".equals(id)) {
                                    continue;
                                }
                                TreeNode tn = new TreeNode(String.valueOf(org.get(PARENTID)), id, String.valueOf(org.get(NAME)));
                                if ("0".equals(String.valueOf(org.get(ISLEAF)))) {
                                    tn.setChildren(new ArrayList<>());
                                }
                                // A descendant is kept when it is shallower than the match, or at
                                // the same depth with the same parent number, that is a sibling.
                                // For match A!B!C!D, A!B!C!E and A!B!C are kept and A!B!X!F is
                                // dropped.
                                String[] orgLongNumber = org.get(LONG_NUMBER).toString().split(EXCLAMATIONMARK);
                                if (orgLongNumber.length <= number.length) {
                                    if (orgLongNumber.length != number.length || orgLongNumber[orgLongNumber.length - 2].equals(number[number.length - 2])) {
                                        tnList.add(tn);
                                    }
                                }
                            }
                            // The second level node is added under the first level org so the
                            // added branch joins the tree.
                            tnList.add(new TreeNode(firstLevelOrg.getString(ORGFORID), secondLevelOrg.getString(ORGFORID), secondLevelOrg.getString(ORGNAME)));
                            treeView.addNodes(tnList);
                            for (Map.Entry<Object, DynamicObject> org : parentOrgs.entrySet()) {
                                treeView.expand(org.getValue().getString(ORGFORID));
                            }
                        }
                        // Loads the grid for the match and remembers it so toggling contains
                        // reloads this org.
                        loadData(Long.parseLong(focusNode.getId()));
                        this.getPageCache().put(TREE_NODE_CLICK_ORG_ID, focusNode.getId());
                        treeView.focusNode(focusNode);
                        // Stores the next index, one past the match just shown.
                        this.getPageCache().put(SEARCH_TEXT_TIME, String.valueOf(++searchTextTime));
                    } else {
                        // Past the last match the cycle starts again at the first match.
                        TreeNode focusNode = list.get(0);
                        String longNumber = focusNode.getLongNumber();
                        String[] number = null;
                        if (StringUtils.isNotBlank(longNumber)) {
                            number = longNumber.split(EXCLAMATIONMARK);
                            Map<Object, DynamicObject> parentOrgs = BusinessDataServiceHelper.loadFromCache(BOS_ORG_STRUCTURE, IDANDORGID, new QFilter[]{new QFilter(VIEW, "=", Long.parseLong(viewType)), new QFilter(ORG_NUMBER, "in", number)});
                            DynamicObject firstLevelOrg = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG_STRUCTURE, IDANDORGID, new QFilter[]{new QFilter(VIEW, "=", Long.parseLong(viewType)), new QFilter(ORG_NUMBER, "=", number[0])});
                            DynamicObject secondLevelOrg = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG_STRUCTURE, searchIdAndOrgIdAndOrgName, new QFilter[]{new QFilter(VIEW, "=", Long.parseLong(viewType)), new QFilter(ORG_NUMBER, "=", number[1])});
                            List<Map<String, Object>> subOrgs = OrgViewServiceHelper.getAllChildrenData(secondLevelOrg.getString(ORGFORID), viewType);
                            List<TreeNode> tnList = new ArrayList<>();
                            for (Map<String, Object> org : subOrgs) {
                                String id = String.valueOf(org.get(ID));
                                if ("0".equals(id)) {
                                    continue;
                                }
                                TreeNode tn = new TreeNode(String.valueOf(org.get(PARENTID)), id, String.valueOf(org.get(NAME)));
                                if ("0".equals(String.valueOf(org.get(ISLEAF)))) {
                                    tn.setChildren(new ArrayList<>());
                                }
                                String[] orgLongNumber = org.get(LONG_NUMBER).toString().split(EXCLAMATIONMARK);
                                if (orgLongNumber.length <= number.length) {
                                    if (orgLongNumber.length != number.length || orgLongNumber[orgLongNumber.length - 2].equals(number[number.length - 2])) {
                                        tnList.add(tn);
                                    }
                                }
                            }
                            tnList.add(new TreeNode(firstLevelOrg.getString(ORGFORID), secondLevelOrg.getString(ORGFORID), secondLevelOrg.getString(ORGNAME)));
                            treeView.addNodes(tnList);
                            for (Map.Entry<Object, DynamicObject> org : parentOrgs.entrySet()) {
                                treeView.expand(org.getValue().getString(ORGFORID));
                            }
                        }
                        loadData(Long.parseLong(focusNode.getId()));
                        this.getPageCache().put(TREE_NODE_CLICK_ORG_ID, focusNode.getId());
                        treeView.focusNode(focusNode);
                        // Index 0 was just shown, so the next Enter goes to index 1.
                        this.getPageCache().put(SEARCH_TEXT_TIME, "1");
                    }
                } else {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("不存在与“%s”的相关数据。", "ParameterDimenSetPlugin_4", BOS_PARAMETER), searchText));
                }
            }
            // The text and list are cached again so the next Enter continues this cycle.
            this.getPageCache().put(SEARCH_TEXT, searchText);
            this.getPageCache().put(SEARCH_DATA, SerializationUtils.toJsonString(list));
        } else {
            // New text: the candidates are the start org and all its descendants, matched by a
            // case sensitive contains on the name.
            long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam(ORGID).toString());
            String orgName = OrgServiceHelper.getOrgFullName(viewType, orgId);
            List<Map<String, Object>> orgs = OrgViewServiceHelper.getAllChildrenData(String.valueOf(orgId), viewType);
            Map<String, Object> parentOrg = new HashMap<>();
            parentOrg.put(ID, orgId);
            parentOrg.put(PARENTID, 0);
            parentOrg.put(NAME, orgName.substring(orgName.lastIndexOf('_') + 1, orgName.length()));
            // The start org map has no longnumber, so when it is the first match its path is not
            // expanded and only loadData and focus run.
            orgs.add(parentOrg);
            List<TreeNode> list = new ArrayList<>();
            for (Map<String, Object> org : orgs) {
                String name = (String) org.get(NAME);
                Object parentid = org.get(PARENTID);
                Object id = org.get(ID);
                String longNumber = (String) org.get(LONG_NUMBER);
                if (name.contains(searchText)) {
                    TreeNode tn = new TreeNode(String.valueOf(parentid), String.valueOf(id), name);
                    tn.setLongNumber(longNumber);
                    list.add(tn);
                }
            }
            // An empty result still resets the cache below, so entering the same text again shows
            // the tip again.
            if (list.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("不存在与“%s”的相关数据。", "ParameterDimenSetPlugin_4", BOS_PARAMETER), searchText));
            } else {
                TreeNode focusNode = list.get(0);
                String longNumber = focusNode.getLongNumber();
                String[] number = null;
                if (StringUtils.isNotBlank(longNumber)) {
                    number = longNumber.split(EXCLAMATIONMARK);
                    Map<Object, DynamicObject> parentOrgs = BusinessDataServiceHelper.loadFromCache(BOS_ORG_STRUCTURE, IDANDORGID, new QFilter[]{new QFilter(VIEW, "=", Long.parseLong(viewType)), new QFilter(ORG_NUMBER, "in", number)});
                    DynamicObject firstLevelOrg = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG_STRUCTURE, IDANDORGID, new QFilter[]{new QFilter(VIEW, "=", Long.parseLong(viewType)), new QFilter(ORG_NUMBER, "=", number[0])});
                    DynamicObject secondLevelOrg = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG_STRUCTURE, searchIdAndOrgIdAndOrgName, new QFilter[]{new QFilter(VIEW, "=", Long.parseLong(viewType)), new QFilter(ORG_NUMBER, "=", number[1])});
                    List<Map<String, Object>> subOrgs = OrgViewServiceHelper.getAllChildrenData(secondLevelOrg.getString(ORGFORID), viewType);
                    List<TreeNode> tnList = new ArrayList<>();
                    for (Map<String, Object> org : subOrgs) {
                        String id = String.valueOf(org.get(ID));
                        if ("0".equals(id)) {
                            continue;
                        }
                        TreeNode tn = new TreeNode(String.valueOf(org.get(PARENTID)), id, String.valueOf(org.get(NAME)));
                        if ("0".equals(String.valueOf(org.get(ISLEAF)))) {
                            tn.setChildren(new ArrayList<>());
                        }
                        String[] orgLongNumber = org.get(LONG_NUMBER).toString().split(EXCLAMATIONMARK);
                        if (orgLongNumber.length <= number.length) {
                            if (orgLongNumber.length != number.length || orgLongNumber[orgLongNumber.length - 2].equals(number[number.length - 2])) {
                                tnList.add(tn);
                            }
                        }
                    }
                    tnList.add(new TreeNode(firstLevelOrg.getString(ORGFORID), secondLevelOrg.getString(ORGFORID), secondLevelOrg.getString(ORGNAME)));
                    treeView.addNodes(tnList);
                    for (Map.Entry<Object, DynamicObject> org : parentOrgs.entrySet()) {
                        treeView.expand(org.getValue().getString(ORGFORID));
                    }
                }
                loadData(Long.parseLong(focusNode.getId()));
                this.getPageCache().put(TREE_NODE_CLICK_ORG_ID, focusNode.getId());
                treeView.focusNode(focusNode);
            }
            this.getPageCache().put(SEARCH_TEXT, searchText);
            // Index 0 is focused now, so the next Enter with this text moves to index 1.
            this.getPageCache().put(SEARCH_TEXT_TIME, "1");
            this.getPageCache().put(SEARCH_DATA, SerializationUtils.toJsonString(list));
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        // Lazy loading of an expanded node: adds its direct children, marking non leaf ones with
        // an empty children list so they can be expanded in turn, then expands and focuses the
        // node.
        String viewType = (String) this.getView().getFormShowParameter().getCustomParam(VIEWTREETYPE);
        TreeView treeView = this.getControl(TREEVIEWAP);
        String nodeId = (String) event.getNodeId();
        String parentId = (String) event.getParentNodeId();
        List<Map<String, Object>> subOrgs = OrgViewServiceHelper.getAllChildrenData(nodeId, viewType);
        // The full name is only used for the focused node's label, cut after the last '_' as
        // elsewhere.
        String orgName = OrgServiceHelper.getOrgFullName(viewType, Long.parseLong(nodeId));
        List<TreeNode> tnList = new ArrayList<>();
        for (Map<String, Object> org : subOrgs) {
            if (nodeId.equals(String.valueOf(org.get(PARENTID)))) {
                String id = String.valueOf(org.get(ID));
                if ("0".equals(id)) {
                    continue;
                }
                TreeNode tn = new TreeNode(String.valueOf(org.get(PARENTID)), id, String.valueOf(org.get(NAME)));
                if ("0".equals(String.valueOf(org.get(ISLEAF)))) {
                    tn.setChildren(new ArrayList<>());
                }
                tnList.add(tn);
            }
        }
        treeView.addNodes(tnList);
        treeView.expand(nodeId);
        treeView.focusNode(new TreeNode(parentId, nodeId, orgName.substring(orgName.lastIndexOf('_') + 1, orgName.length())));
    }
}
