/*
 * Runs the edit form of a designer for a tree of early-warning objects, made of a root object and
 * the extension nodes made from it. initialize binds an edit holder to the model and view and a
 * tree holder to the view and page cache, and afterCreateNewData builds the tree from the "number"
 * parameter. Switching nodes, extending and saving each first validate the edit area with
 * checkEditData. Then saveCurrent writes the edit area into the current node's design JSON and
 * pushes the root back into the tree cache. doSaveAll walks every node, checks numbers and entity
 * references, persists modified, new and deleted nodes, and rebuilds the tree. Plugin fields and
 * the XML view open child forms whose results return through closedCallBack.
 */
package kd.bos.designer.earlywarn.warn;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.earlywarn.kit.StringKit;
import kd.bos.designer.earlywarn.permission.EarlyWarnPermission;
import kd.bos.designer.earlywarn.permission.EarlyWarnPermissionEnum;
import kd.bos.designer.earlywarn.utils.LogUtils;
import kd.bos.designer.earlywarn.warn.kit.IdePluginKit;
import kd.bos.designer.earlywarn.warn.widget.EarlyWarnDesignerEditHolder;
import kd.bos.designer.earlywarn.warn.widget.EarlyWarnDesignerTreeHolder;
import kd.bos.designer.earlywarn.warn.widget.WarnTreeDataNode;
import kd.bos.entity.earlywarn.warn.EWPlugin;
import kd.bos.entity.earlywarn.warn.EarlyWarnElement;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.earlywarn.warn.DesignEarlyWarnMeta;
import kd.bos.metadata.earlywarn.warn.EarlyWarnMetadata;
import kd.bos.metadata.earlywarn.warn.EarlyWarnTemplate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.earlywarn.EarlyWarnMetaServicHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 预警对象设计器编辑插件
 *
 */
public class EarlyWarnDesignerEditPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * Form id that show() sets, so opening this designer lands on this plugin.
     */
    private static final String FORM_NUMBER = "warn_earlywarn_designer";
    private static final String FORM_PARAM_NUMBER = "number";
    private static final String FORM_PARAM_NAME = "name";
    private static final String FORM_PARAM_DATA_SOURCE = "data_source";
    private static final String FORM_PARAM_CONDITION_FORM = "condition_form";
    private static final String FORM_PARAM_PLUGIN_GET_DATA = "plugin_get_data";
    private static final String FORM_PARAM_PLUGIN_WRITE_OUT = "plugin_write_out";
    private static final String FORM_PARAM_PLUGIN_MESSAGE_COMPILER = "plugin_message_compiler";
    private static final String FORM_PARAM_PLUGIN_MESSAGE_HANDLER = "plugin_message_handler";
    private static final String FORM_PARAM_PLUGIN_CUSTOM_RECEIVER = "plugin_custom_receiver";
    /**
     * Every edit field disabled together in afterCreateNewData when the user lacks modify
     * permission; the toolbar is not part of this list.
     */
    private static final String[] FORM_PARAM_ALL = {FORM_PARAM_NUMBER, FORM_PARAM_NAME, FORM_PARAM_DATA_SOURCE, FORM_PARAM_CONDITION_FORM,
            FORM_PARAM_PLUGIN_GET_DATA, FORM_PARAM_PLUGIN_WRITE_OUT, FORM_PARAM_PLUGIN_MESSAGE_COMPILER, FORM_PARAM_PLUGIN_MESSAGE_HANDLER,FORM_PARAM_PLUGIN_CUSTOM_RECEIVER};

	/**
	 * Resource key of the "early-warning object:" prefix placed before the object name in every
	 * singleMetaCheck tip.
	 */
	private static final String EARLY_WARN_DESIGNER_EDIT_PLUGIN_7 = "EarlyWarnDesignerEditPlugin_7";
    /**
     * APPID and ENTITY_NAME are the app and entity passed to each permission check. ENTITY_NAME is
     * also the entity queried for number clashes and the business object of the operation logs.
     */
    private static final String APPID = "cts";
    private static final String ENTITY_NAME = "warn_earlywarn";
    private static final String EARLYWARN_NUMBER = "number";
	private static final String BOS_EARLYWARN = "bos-earlywarn";
    /**
     * The five plugin field keys. A field key also serves as the CloseCallBack action id, so click
     * and closedCallBack both route on membership here and the returned list goes back into the
     * same field.
     */
    protected static final List<String> PLUGINS=Arrays.asList(FORM_PARAM_PLUGIN_GET_DATA, FORM_PARAM_PLUGIN_WRITE_OUT, FORM_PARAM_PLUGIN_MESSAGE_COMPILER, FORM_PARAM_PLUGIN_MESSAGE_HANDLER,FORM_PARAM_PLUGIN_CUSTOM_RECEIVER);

	/** 页面编辑器 */
    private EarlyWarnDesignerEditHolder editHolder;
    /** 树管理器 */
    private EarlyWarnDesignerTreeHolder treeHolder;

    /**
     * Used only to log a failed UTF-8 encoding during number length checks.
     */
    private static Log log = LogFactory.getLog(EarlyWarnDesignerEditPlugin.class);

    /**
     * 控件初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        // Both holders are rebuilt on every initialize; the tree holder gets the page cache,
        // through which saveCurrent and updateXml store the changed tree via
        // updateTreeDataNodeCache.
        this.editHolder = new EarlyWarnDesignerEditHolder(this.getModel(), this.getView());
        this.treeHolder = new EarlyWarnDesignerTreeHolder(this.getView(), this.getPageCache());
    }
    
    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks go to itemClick, which dispatches save, extend, delete and XML.
        this.addItemClickListeners("tbar_treeview");
        TreeView treeView=this.getView().getControl("tree_view");
        // Node clicks go to treeNodeClick.
        treeView.addTreeNodeClickListener(this);
        // Clicks on the plugin fields go to click, which opens the plugin editor for that field.
        this.addClickListeners(FORM_PARAM_PLUGIN_GET_DATA, FORM_PARAM_PLUGIN_WRITE_OUT, FORM_PARAM_PLUGIN_MESSAGE_COMPILER, FORM_PARAM_PLUGIN_MESSAGE_HANDLER,FORM_PARAM_PLUGIN_CUSTOM_RECEIVER);
    }
    
    /**
     * 树节点点击事件处理
     * 
     * 点击树形节点进行切换，数据自动缓存
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // 判断点击节点是否有效
        String nodeId = (String) e.getNodeId();
        // A click without a node id changes nothing.
        if ( StringUtils.isEmpty(nodeId) )
        {
            return;
        }
        // 检验当前页面编辑的编码与名称是否有效, 
        if ( !this.checkEditData() )
        {
            // checkEditData has already shown a tip, so the outgoing node stays selected and its
            // edits stay in the edit area.
            return;
        }
        
        // 做切换前的检查, 缓存当前编辑节点数据
        this.saveCurrent();
        
        // 走到这里认为可以正常切换了, 这里做业务树节点、编辑页面处理
        this.treeHolder.focusNode(nodeId);
        // 获取当前操作的树节点, 从节点缓存中获取
        WarnTreeDataNode rootNode = this.treeHolder.getRootTreeNode();
        // Order matters here: the outgoing node's edits are written into the tree by saveCurrent
        // before focus moves and the edit area is loaded with the clicked node.
        WarnTreeDataNode currentNode = rootNode.findById(nodeId);
        // 编辑页面切换
        this.editHolder.setEditNode(currentNode);
    }
    
    /**
     * 事件侦听
     */
    @Override
    public void click(EventObject e) {
        // The field's current value is parsed into a plugin list and shown in a plugin editor
        // opened from this form. The callback action id is the field key, so closedCallBack knows
        // which field to update.
        Control control = (Control) e.getSource();
        String key = control.getKey();
        if(PLUGINS.contains(key)){
            Object val = this.getModel().getValue(key);
            String formId = this.getView().getFormShowParameter().getFormId();
            List<?> plugins = IdePluginKit.getPluginsArray(val);
            FormShowParameter showParam = IdePluginKit.buildShowParams(formId, plugins, new CloseCallBack(this, key));
            this.getView().showForm(showParam);
        }
    }
    
    /**
     * 保存所有
     * 1. 当前节点数据先缓存, 然后全部树节点数据整体保存后台
     */
    private void doSaveAll() {
    	// Save permission is checked for the current user, whose id must parse as a long; a
    	// refusal shows an error naming the form caption and the "save" operation.
    	if (!EarlyWarnPermission.permissionVerification(EarlyWarnPermissionEnum.SAVE,
				Long.parseLong(RequestContext.get().getUserId()), APPID, ENTITY_NAME)) {
    		showNoPermissionErrorNotification(ResManager.loadKDString("保存", "EarlyWarnDesignerEditPlugin_32", BOS_EARLYWARN));
            return;
        }
    	
        // 检验当前页面编辑的编码与名称是否有效
        if ( !this.checkEditData() )
        {
            // The current edit area must pass before anything is cached or persisted.
            return;
        }
        
        // 缓存当前编辑数据
        this.saveCurrent();
        
        // 获取全部树节点数据
        WarnTreeDataNode rootNode = this.treeHolder.getRootTreeNode();
        // Every node of the tree is classified below. Deleted nodes give only their id; the others
        // are deserialized, get the node's leaf flag, and go to the add or modify list by isNew.
        List<WarnTreeDataNode> allNodes = rootNode.getAllChildNodes();
        // 解析出更新、新增、删除的元数据
        List<EarlyWarnMetadata> saveList = new ArrayList<EarlyWarnMetadata>();
        List<EarlyWarnMetadata> modifyList = new ArrayList<EarlyWarnMetadata>();
        List<EarlyWarnMetadata> addList = new ArrayList<EarlyWarnMetadata>();
        // Ids of nodes marked deleted, sent to the backend in one delete call after all saves.
        List<String> deleteList = new ArrayList<String>();
        //校验编码
        Map<String,String> numberMap = new HashMap<>();
        //数据源和条件表单
        Set<String> entityObjectIds =new HashSet<>();
        // numberMap ends with the last node id seen for each number, which lets checkNumbers
        // detect two nodes sharing a number.
        for (WarnTreeDataNode node : allNodes)
        {
            // 已经删除的,删除
            if ( node.isDeleted() )
            {
                deleteList.add(node.getId());
                continue;
            }
            
            EarlyWarnMetadata meta = node.deserialize();
            meta.setLeaf(node.isLeaf());
            saveList.add(meta);
            
            if ( node.isNew() )
            {
                // 新增
                addList.add(meta);
            }
            else
            {
                // 修改
                modifyList.add(meta);
            }
            
            //效验数据
            numberMap.put(meta.getNumber(),meta.getId());
            // Data source and condition form ids go into one set so checkEntityObjects can verify
            // them all with a single query.
            String dataSourceId = meta.getWarnElement().getDataSourceId();
            if(!StringUtils.isEmpty(dataSourceId)){
                entityObjectIds.add(dataSourceId);
            }
            String conditionFormId =meta.getWarnElement().getConditionFormId();
            if(!StringUtils.isEmpty(conditionFormId)){
                entityObjectIds.add(conditionFormId);
            }

        }
        //编码效验
        if(!checkNumbers(saveList,numberMap)){
            // A failed check has already shown its tip and returns before any save or delete call.
            return;
        };
		//校验实体对象是否存在
        if(!checkEntityObjects(saveList,entityObjectIds)){
            return;
        };
        // 更新
        for (EarlyWarnMetadata meta : modifyList)
        {
            // Modified objects are saved before new ones, and deletion runs after both.
            EarlyWarnMetaServicHelper.save(meta);
        }
        // 新增
        for (EarlyWarnMetadata meta : addList)
        {
            EarlyWarnMetaServicHelper.save(meta);
        }
        // 删除
        EarlyWarnMetaServicHelper.delete(deleteList);
        
        // 重新从后台同步数据
        EarlyWarnMetadata firstMeta = saveList.isEmpty() ? null : saveList.get(0);
        // The tree is rebuilt from the backend around the first non-deleted node. If every node
        // was deleted, saveList is empty and both ids are empty strings.
        String masterId = (firstMeta == null) ? "" : firstMeta.getMasterId();
        String currentId = (firstMeta == null) ? "" : firstMeta.getId();
        this.treeHolder.buildTreeNodes( masterId, currentId );
        
        // 重新刷新当前节点
        rootNode = this.treeHolder.getRootTreeNode();
        // The edit area is reloaded from the rebuilt tree so it shows what was stored.
        WarnTreeDataNode currentNode = rootNode.findById(currentId);
        this.editHolder.setEditNode(currentNode);
        
        // 操作成功，弹出提示语，刷新列表页面，写入操作日志
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EarlyWarnDesignerEditPlugin_0", BOS_EARLYWARN));
        // The designer must be opened from a list view; the list is refreshed and the refresh
        // action is sent to the client.
        ListView parentView = (ListView) this.getView().getParentView();
        parentView.refresh();
        this.getView().sendFormAction(parentView);
        // Clearing the dirty flag keeps beforeClosed from asking about unsaved changes after a
        // save.
        this.getModel().setDataChanged(false);
        
        // An operation log entry is written only after the whole save succeeded.
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setOpName(ResManager.loadKDString("保存", "EarlyWarnCommon_Save", BOS_EARLYWARN));
        logInfo.setOpDescription(ResManager.loadKDString("保存成功。", "EarlyWarnDesignerEditPlugin_0", BOS_EARLYWARN));
        logInfo.setBizObjID(ENTITY_NAME);
        LogUtils.addLog(this.getView(), logInfo);
        
    }

    /**
     * 将该字段上输入的数据格式转为本地化字符串
     * @return 名称
     */
    private LocaleString getLocaleStringName()
    {
        // The name field holds one value per locale. Each locale entry is copied into a plain map
        // to build the LocaleString that saveCurrent sets as the node's form name.
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue(FORM_PARAM_NAME);
        Map<String, String> localNameMap = new HashMap<String, String>(16);
        for ( String localeId : name.keySet())
        {
            localNameMap.put(localeId, name.get(localeId));
        }
        return LocaleString.fromMap(localNameMap);
    }

    /**
     * 校验编码是否唯一
     * @param list
     * @param numberMap
     * @return
     */
    private boolean checkNumbers(List<EarlyWarnMetadata> list, Map<String, String> numberMap) {
        // An empty map means no non-deleted node exists, so there is nothing to check.
        if (numberMap.isEmpty()){
            return true;
        }
        // In-memory pass: if nodes A and B both use number "x", the map holds B's id, so A fails
        // as used by another object and the first clash found stops the check.
        for(EarlyWarnMetadata meta : list) {
            if (!checkSingleNumber(meta,numberMap)){
                return false;
            };
        }
        //校验编码长度是否超过36字节(UTF-8)
        if(!checkSingleNumberLength(numberMap.keySet())){
            return false;
        };


        // One query loads the id and number of every stored object that uses any of the numbers
        // being saved.
        QFilter filter =new QFilter(EARLYWARN_NUMBER, "in", numberMap.keySet());
        DynamicObject[] existNumbers = BusinessDataServiceHelper.load(ENTITY_NAME,"id,number",new QFilter[]{filter});
        //库里是否存在
        if (null==existNumbers || existNumbers.length==0) {
            // No stored row uses these numbers, so none can clash.
            return true;
        }
        //存放数据
        numberMap =new HashMap<>(16);
        for (DynamicObject obj : existNumbers) {
            numberMap.put(obj.getString("number"),obj.getString("id"));
        }
        for(EarlyWarnMetadata meta : list) {
            if (!checkSingleNumber(meta,numberMap)){
                return false;
            };
        }

        return true;
    }

    /**
     * 校验编码长度是否超过36字节(UTF-8)
     * @param keySet
     * @return
     */
    private boolean checkSingleNumberLength(Set<String> keySet) {
        for (String number : keySet) {
            try {
                // Counts UTF-8 bytes, not characters. Twelve Chinese characters take 36 bytes and
                // pass; thirteen take 39 and fail. If encoding throws, the error is logged and
                // that number passes.
                byte[] bytes = number.getBytes("utf-8");
                if(bytes.length>36){
                    this.getView().showTipNotification(ResManager.loadKDString("编码不能超过36字节(UTF-8)，请修改后再保存。", "EarlyWarnDesignerEditPlugin_29", BOS_EARLYWARN));
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                log.error(e.getMessage(),e);
            }
        }
        return true;
    }

    /**
     * 校验单个预警对象编码
     * @param meta
     * @param metaMap
     */
    private boolean checkSingleNumber(EarlyWarnMetadata meta, Map<String, String> metaMap) {
        // A number with no owner in the map, or owned by this same id, passes; the tip names the
        // object and its number.
        String ownerId = metaMap.get(meta.getNumber());
        boolean usedByOther=!StringUtils.isEmpty(ownerId) && !ownerId.equals(meta.getId());
        if(usedByOther){
            String msg = String.format(ResManager.loadKDString("预警对象%1$s的编码:%2$s已经被其他业务预警对象使用。",  "EarlyWarnDesignerEditPlugin_40", BOS_EARLYWARN),meta.getName().getLocaleValue(),meta.getNumber());
            this.getView().showTipNotification(msg);
        }
        return !usedByOther;
    }

    /**
     * 校验实体对象是否存在
     * @param saveList
     * @param entityObjectIds
     * @return
     */
    private boolean checkEntityObjects(List<EarlyWarnMetadata> saveList,Set<String> entityObjectIds) {
        // No objects or no referenced ids means no query is needed.
        if(saveList.isEmpty()||entityObjectIds.isEmpty()){
            return true;
        }

        //按实体编码查询已存在的实体对象
        QFilter filter  =new QFilter("number", "in", entityObjectIds);
		// Loads entity objects whose number is among the collected data source and condition form
		// ids.
		DynamicObject[] entityObjects = BusinessDataServiceHelper.load("bos_entityobject","id,number",new QFilter[]{filter});
		Set<String> existEntityObjectIds = new HashSet<>();
        if (null!=entityObjects) {
            for (DynamicObject obj : entityObjects) {
                // Existing entity objects are collected by their number: the data source and
                // condition form ids below are entity numbers.
                existEntityObjectIds.add(obj.getString("number"));
            }
        }


	    //查找元数据,判断元数据id是否存在
        for(EarlyWarnMetadata meta : saveList) {
            // Objects are checked in list order, and the first unknown data source or condition
            // form stops the save with a tip naming the object and the id.
            String dataSourceId = meta.getWarnElement().getDataSourceId();
            if(!StringUtils.isEmpty(dataSourceId)){
                if(!existEntityObjectIds.contains(dataSourceId)){
                    String msg = String.format(ResManager.loadKDString("未能找到预警对象%1$s设置的数据源：%2$s。",  "EarlyWarnDesignerEditPlugin_41", BOS_EARLYWARN),meta.getName().getLocaleValue(),dataSourceId);
                    this.getView().showTipNotification(msg);
                    return false;
                }
            }
			String conditionFormId =meta.getWarnElement().getConditionFormId();
            if(!StringUtils.isEmpty(conditionFormId)){
                if(!existEntityObjectIds.contains(conditionFormId)){
                    String msg = String.format(ResManager.loadKDString("未能找到预警对象%1$s设置的条件表单：%2$s。",  "EarlyWarnDesignerEditPlugin_42", BOS_EARLYWARN),meta.getName().getLocaleValue(),conditionFormId);
                    this.getView().showTipNotification(msg);
                    return false;
                }
            }
            //效验
            if(!singleMetaCheck(meta)){
                // Once an object's references resolve, its plugin configuration must also pass
                // singleMetaCheck before the next object is checked.
                return false;
            }
        }
        return true;
    }


	private String getTipMsg() {
		return ResManager.loadKDString("预警对象：",  EARLY_WARN_DESIGNER_EDIT_PLUGIN_7, BOS_EARLYWARN);
	}

	/**
	 * 预警对象校验
	 * @param meta
	 * @return
	 */
	private boolean singleMetaCheck(EarlyWarnMetadata meta) {
        // Rules are checked in order and the first failure shows a tip and returns false. For
        // example, an object with two enabled write-out plugins passes the data source rules and
        // fails at the write-out rule.
        String name = meta.getName().getLocaleValue();
        EarlyWarnElement element =meta.getWarnElement();
        List<EWPlugin> dataSources = element.getDataSources();
        //数据源id和数据源插件不能全为空
        if (StringKit.isBlank(element.getDataSourceId()) && dataSources.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString(getTipMsg(), EARLY_WARN_DESIGNER_EDIT_PLUGIN_7, BOS_EARLYWARN)
                    + name
                    + ResManager.loadKDString("请设置数据源或注册数据源插件。", "EarlyWarnDesignerEditPlugin_8", BOS_EARLYWARN));
            return false;
        }
        //自定义条件表单需要与数据源插件配合使用
        if (StringKit.isNotBlank(element.getConditionFormId()) && dataSources.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString(getTipMsg(), EARLY_WARN_DESIGNER_EDIT_PLUGIN_7, BOS_EARLYWARN)
                    +name
                    + ResManager.loadKDString("自定义条件表单需要与数据源插件配合使用，请注册数据源插件。",  "EarlyWarnDesignerEditPlugin_9", BOS_EARLYWARN));
            return false;
        }
        //数据源插件只能有0-1个生效
        if (!dataSources.isEmpty() && plugInLengthCheckFail(element.getDataSources())) {
            getView().showTipNotification(ResManager.loadKDString(getTipMsg(), EARLY_WARN_DESIGNER_EDIT_PLUGIN_7, BOS_EARLYWARN)
                    + name
                    +ResManager.loadKDString("数据源插件为单插件机制，只能有一个插件生效。",  "EarlyWarnDesignerEditPlugin_10", BOS_EARLYWARN));
            return false;
        }

        //数据写出插件只能有0-1个生效
        if (!element.getWriteOuts().isEmpty() && plugInLengthCheckFail(element.getWriteOuts())) {
            getView().showTipNotification(ResManager.loadKDString(getTipMsg(),  EARLY_WARN_DESIGNER_EDIT_PLUGIN_7, BOS_EARLYWARN)
                    + name
                    +ResManager.loadKDString("数据写出插件为单插件机制，只能有一个插件生效。",  "EarlyWarnDesignerEditPlugin_12", BOS_EARLYWARN));
            return false;
        }

        //消息编译插件只能有0-1个生效
        if (!element.getMessageCompilers().isEmpty() && plugInLengthCheckFail(element.getMessageCompilers())) {
            getView().showTipNotification(ResManager.loadKDString(getTipMsg(), EARLY_WARN_DESIGNER_EDIT_PLUGIN_7, BOS_EARLYWARN)
                    + name
                    +ResManager.loadKDString("消息编译插件为单插件机制，只能有一个插件生效。",  "EarlyWarnDesignerEditPlugin_14", BOS_EARLYWARN));
            return false;
        }
        //消息处理插件只能有0-1个生效
        if (!element.getMessageHandlers().isEmpty() && plugInLengthCheckFail(element.getMessageHandlers())) {
            getView().showTipNotification(ResManager.loadKDString(getTipMsg(), EARLY_WARN_DESIGNER_EDIT_PLUGIN_7, BOS_EARLYWARN)
                    + name
                    +ResManager.loadKDString("消息处理插件为单插件机制，请检查。",  "EarlyWarnDesignerEditPlugin_16", BOS_EARLYWARN));
            return false;
        }

        return true;
    }

	/**
	 * 检查插件生效长度
	 * 
	 * @param plugins
	 * @return
	 */
	private boolean plugInLengthCheckFail(List<EWPlugin> plugins) {
	    // Only enabled entries count. Three entries with two enabled give 2, which is over 1 and
	    // fails; one enabled entry with any number of disabled ones passes.
	    long count = plugins.stream().filter(d -> d.isEnabled()).count();
	    return count > 1;
    }

    /**
     * 工具栏操作
     */
    @Override
    public void itemClick(ItemClickEvent e)
    {
        super.itemClick(e);
        
        String key = e.getItemKey();
        // Unknown toolbar keys are ignored.
        switch ( key )
        {
            case "btn_save":
                this.doSaveAll();
                break;
                
            case "btn_extend":
                this.doExtend();
                break;
                
            case "btn_del":
                this.doDelete();
                break;
                
            case "btn_xml":
                this.doShowXml();
                break;
                
            default:
                // nothing !
        }
    }
    
    /**
     * 关闭页面提示
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e)
    {
        // Closes without asking when confirmCallBack has already set the "close" flag in the page
        // cache, or when nothing has changed since the last load or save.
        if ( this.getPageCache().get("close") != null ||  !this.getModel().getDataChanged())
        {
            return;
        }
        // 数据发生改变, 提醒用户
        e.setCancel(true);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑",  "EarlyWarnDesignerEditPlugin_25", BOS_EARLYWARN));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出",  "EarlyWarnDesignerEditPlugin_26", BOS_EARLYWARN));
        String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？",  "EarlyWarnDesignerEditPlugin_27", BOS_EARLYWARN);
        this.getView().showConfirm(msg, String.valueOf(this.getModel().getChangeDesc()), MessageBoxOptions.YesNo, ConfirmTypes.Save, new ConfirmCallBackListener("continue_close", this), btnNameMaps);
    }

    /**
     * 再次确认返回处理
     */
	@Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ( "continue_close".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes )
        {
            // The flag must be set before close() so that the beforeClosed run triggered by this
            // close lets it through instead of asking again.
            this.getPageCache().put("close","");
            this.getView().close();
        }
    }

    /**
     * 删除当前栏目所有子树的业务预警对象
     */
    private void doDelete() {
    	// Delete permission is checked for the current user before the tree is touched.
    	if (!EarlyWarnPermission.permissionVerification(EarlyWarnPermissionEnum.DELETE, Long.parseLong(RequestContext.get().getUserId()), 
    			APPID, ENTITY_NAME)) {
    		showNoPermissionErrorNotification(ResManager.loadKDString("删除", "EarlyWarnDesignerEditPlugin_33", BOS_EARLYWARN));
    		return;
    	}
        // 获取当前树节点
        WarnTreeDataNode rootNode = this.treeHolder.getRootTreeNode();
        String currentId = this.treeHolder.getCurrentTreeNodeId();
        // The node to delete is the one the tree holder currently marks as selected.
        WarnTreeDataNode currentNode = rootNode.findById(currentId);
        // 判断是否可操作
        if ( StringUtils.isEmpty(currentNode.getParentId()) )
        {
            // A node without a parent id is the root and cannot be deleted.
            this.getView().showTipNotification(ResManager.loadKDString("业务预警对象根节点不允许删除。",  "EarlyWarnDesignerEditPlugin_18", BOS_EARLYWARN));
            return;
        }
        
        // Nodes the tree marks as not modifiable cannot be deleted.
        if ( !currentNode.isCanModify() )
        {
            this.getView().showTipNotification(ResManager.loadKDString("该业务预警对象不允许删除。",  "EarlyWarnDesignerEditPlugin_19", BOS_EARLYWARN));
            return;
        }
        
        // 删除当前节点
        this.treeHolder.deleteNode(currentId);
        
        // 删除之后，将父节点作为可编辑区域
        WarnTreeDataNode parentNode = rootNode.findById(currentNode.getParentId());
        // The parent is found in the root fetched before deletion, and focus and the edit area
        // move to it. This method makes no backend call; doSaveAll sends the nodes reporting
        // isDeleted to the backend on the next save.
        this.treeHolder.focusNode(parentNode.getId());
        
        this.editHolder.setEditNode(parentNode);
        
        // The delete log entry is written at this point, when the node is removed from the tree.
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setOpName(ResManager.loadKDString("删除", "EarlyWarnCommon_Delete", BOS_EARLYWARN));
        logInfo.setOpDescription(ResManager.loadKDString("删除成功。", "EarlyWarnDesignerEditPlugin_34", BOS_EARLYWARN));
        logInfo.setBizObjID(ENTITY_NAME);
        LogUtils.addLog(this.getView(), logInfo);
    }

    /**
     * 创建当前业务预警对象的一个拓展对象
     */
    private void doExtend() {
    	// Extend permission is checked first, then the current edit area is validated.
    	if (!EarlyWarnPermission.permissionVerification(EarlyWarnPermissionEnum.EXTEND, Long.parseLong(RequestContext.get().getUserId()), 
    			APPID, ENTITY_NAME)) {
    		showNoPermissionErrorNotification(ResManager.loadKDString("扩展", "EarlyWarnDesignerEditPlugin_38", BOS_EARLYWARN));
    		return;
    	}
        // 扩展之前先检查当前编辑页面的编码与名称的合法性
        if ( !this.checkEditData() )
        {
            return;
        }
        //检查扩展次数是否过多（当前预警对象扩展次数最多为10个）
        WarnTreeDataNode rootNode = this.treeHolder.getRootTreeNode();
        List<WarnTreeDataNode> allChildNodes = rootNode.getAllChildNodes();
        // Extension is refused once the tree's node list already holds 10 entries.
        if(allChildNodes.size() >= 10){
            this.getView().showTipNotification(ResManager.loadKDString("业务预警对象最多允许扩展10次。", "EarlyWarnDesignerEditPlugin_31", BOS_EARLYWARN));
            return;
        }

        //检查新扩展生成的预警对象编码长度是否过长（>36?）
        String newNodeNumber = getModel().getValue(FORM_PARAM_NUMBER) + "_extend";
        try {
            byte[] bytes = newNodeNumber.getBytes("utf-8");
            if(bytes.length>36){
                this.getView().showTipNotification(ResManager.loadKDString("新扩展的预警对象编码过长，请缩短编码长度，否则将无法保存入库。", "EarlyWarnDesignerEditPlugin_28", BOS_EARLYWARN));
                return;
            }
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
        }
        
        // 获取当前树节点, 从节点缓存中获取
        WarnTreeDataNode currentNode = this.saveCurrent();
        // 判断节点是否是末端节点, 不是则不允许扩展
        if ( !currentNode.isLeaf() )
        {
            // Only leaf nodes can be extended. saveCurrent has already cached the edit area, so
            // the edits are kept even when the extension is refused.
            this.getView().showTipNotification(ResManager.loadKDString("业务预警对象只能扩展一次。",  "EarlyWarnDesignerEditPlugin_20", BOS_EARLYWARN));
            return;
        }
        
        // 扩展一个新节点
        WarnTreeDataNode newNode = this.treeHolder.extendNode(currentNode);
        // 设置该节点到编辑区域中
        this.editHolder.setEditNode(newNode);
        // The edit area now shows the new node, and the whole view is pushed to the client.
        this.getView().updateView();
    }
    
    @SuppressWarnings("unused")
    private Boolean permissionVerification(String operation) {
    	long userId = Long.parseLong(RequestContext.get().getUserId());
    	switch (operation) {
    	
    	case "extend":
    		Boolean hasNewPermission = PermissionServiceHelper.hasNewPermission(userId, APPID, ENTITY_NAME);
			Boolean hasModifyPermission = PermissionServiceHelper.hasSpecificPerm(userId, APPID, ENTITY_NAME, "4715a0df000000ac");
    		return hasNewPermission && hasModifyPermission;
    		
    	case "delete":
    		return PermissionServiceHelper.hasSpecificPerm(userId, APPID, ENTITY_NAME, "4715e1f1000000ac");
    	
    	default:
    		return false;
    	}
	}
    /**
     * 检验当前编辑区域的编码和名称, 校验失败则给出提示
     * 
     * @return 是否成功
     */
    private boolean checkEditData()
    {
        // 编码和名称有效性检查
        WarnTreeDataNode rootNode = this.treeHolder.getRootTreeNode();
        // Validation runs against the node the tree holder marks as current.
        String currentId = this.treeHolder.getCurrentTreeNodeId();
        WarnTreeDataNode currentNode = rootNode.findById(currentId);
        String number = this.editHolder.getNumber();
        if ( StringUtils.isEmpty(number) )
        {
            this.getView().showTipNotification(ResManager.loadKDString("请输入业务预警对象编码。", "EarlyWarnDesignerEditPlugin_21", BOS_EARLYWARN));
            return false;
        }
        
        boolean isNumberConflict = false;
        // Clash lookups run only when the number differs from the node's stored number. The tree
        // is searched first, then stored objects with the same number.
        if ( !number.equals(currentNode.getNumber()) )
        {
            // 内存中查找冲突
            WarnTreeDataNode cachedNode = rootNode.findByNumber(number);
            if ( null != cachedNode )
            {
                isNumberConflict = true;
            }
            else
            {
                // 数据库查找是否冲突
                EarlyWarnMetadata metadata = EarlyWarnMetaServicHelper.loadMetaByNumber(number, false);
                isNumberConflict = metadata != null;
            }
        }
        
        if ( isNumberConflict )
        {
            this.getView().showTipNotification(ResManager.loadKDString("该编码已经被其他业务预警对象使用。", "EarlyWarnDesignerEditPlugin_22", BOS_EARLYWARN));
            return false;
        }
        
        OrmLocaleValue name = this.editHolder.getName();
        // A name with no locale entries counts as missing.
        if ( null == name || name.isEmpty() )
        {
            this.getView().showTipNotification(ResManager.loadKDString("请输入业务预警对象名称。", "EarlyWarnDesignerEditPlugin_23", BOS_EARLYWARN));
            return false;
        }
        
        // 校验预警对象配置
        EarlyWarnMetadata meta = currentNode.deserialize();
        // The node's stored metadata is overlaid with edit-area values only to validate it; the
        // result is not written back to the node, because saveCurrent does that.
        this.editHolder.updateMeta(meta);
        
        return this.singleMetaCheck(meta);
    }

    /**
     * 保存当前节点到本地缓存中
     * 
     * @return 当前树节点对象
     */
    private WarnTreeDataNode saveCurrent()
    {
        // Callers run this only after checkEditData passes, and it writes the edit area into the
        // current node in the tree.
        WarnTreeDataNode rootNode = this.treeHolder.getRootTreeNode();
        String currentId = this.treeHolder.getCurrentTreeNodeId();
        WarnTreeDataNode currentNode = rootNode.findById(currentId);
        // 置为修改
        currentNode.setModified(true);
        // 更新当前编辑区域数据
        EarlyWarnMetadata meta = currentNode.deserialize();
        // Only modifiable nodes take the edit area's values and refresh their name and form name.
        // A read-only node keeps its stored metadata but is still marked modified and
        // re-serialized.
        if ( currentNode.isCanModify() )
        {
            meta = this.editHolder.updateMeta(meta);
            currentNode.setName(meta.getName().getLocaleValue());
            currentNode.setFormName(this.getLocaleStringName());
        }
        
        // The design JSON is rebuilt with the current ISV id, and the updated root is then stored
        // back through the tree holder's cache.
        String currentIsv = ISVService.getISVInfo().getId();
        String designJson = WarnTreeDataNode.buildDesignJson(new EarlyWarnTemplate(), meta, currentIsv);
        currentNode.setDesignJson(designJson);
        
        // 保存结果
        this.treeHolder.updateTreeDataNodeCache(rootNode);
        return currentNode;
    }

    /**
     * 显示当前编辑区域的XML配置文件
     */
    private void doShowXml()
    {
        WarnTreeDataNode rootNode = this.treeHolder.getRootTreeNode();
        String currentId = this.treeHolder.getCurrentTreeNodeId();
        WarnTreeDataNode currentNode = rootNode.findById(currentId);
        // No selected node gives a message instead of the XML view.
        if ( null == currentNode )
        {
            this.getView().showMessage(ResManager.loadKDString("请选择需要查看XML的业务预警对象。",  "EarlyWarnDesignerEditPlugin_24", BOS_EARLYWARN));
            return;
        }
        
        // The root has no parent, so its XML is built against a null parent.
        WarnTreeDataNode parentNode = rootNode.findById(currentNode.getParentId());
        
        EarlyWarnTemplate template = new EarlyWarnTemplate();
        EarlyWarnMetadata currentMeta = currentNode.deserialize();
        EarlyWarnMetadata parentMeta = (parentNode == null) ? null : parentNode.deserialize();
        // The XML holds the current object's differences from its parent.
        String xml = template.buildDiffXml(currentMeta, parentMeta, false);
		CloseCallBack callBack = new CloseCallBack(this, "btn_xml");
        // The XML editor opens read-only for non-modifiable nodes. Its result returns to
        // closedCallBack under "btn_xml" and is applied by updateXml.
        FormShowParameter showParam = EarlyWarnXmlEditPlugin.show(xml, !currentNode.isCanModify(), callBack);
    	this.getView().showForm(showParam);
    }
    
    /**
     * 设置编辑对象，树形初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter showParams = getView().getFormShowParameter();
        // The "number" parameter set by show() selects the root object.
        String number =(String)showParams.getCustomParam(FORM_PARAM_NUMBER);
        // 树形展开
        EarlyWarnMetadata rootMeta = EarlyWarnMetaServicHelper.loadMetaByNumber(number, false);
        // An unknown number loads no metadata, and the tree is built with empty ids.
        String masterId = (rootMeta == null) ? "" : rootMeta.getMasterId();
        String currentId = (rootMeta == null) ? "" : rootMeta.getId();
        this.treeHolder.buildTreeNodes(masterId, currentId);
        
        // 业务树编辑区一起初始化
        WarnTreeDataNode rootNode = this.treeHolder.getRootTreeNode();
        // The current id is read back from the tree holder after building, and that node fills the
        // edit area.
        currentId = this.treeHolder.getCurrentTreeNodeId();
        WarnTreeDataNode currentNode = rootNode.findById(currentId);
        this.editHolder.setEditNode(currentNode);
        
        //检查预警对象设计时修改权限
        if (!EarlyWarnPermission.permissionVerification(EarlyWarnPermissionEnum.MODIFY, Long.parseLong(RequestContext.get().getUserId()), 
                APPID, ENTITY_NAME)) {
            // Without modify permission every edit field is disabled, while the toolbar buttons
            // keep their own permission checks.
            this.getView().setEnable(Boolean.FALSE, FORM_PARAM_ALL);
        }
    }
    
    /**
     * 自定义插件返回事件处理
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e){
        super.closedCallBack(e);
        String actionId =e.getActionId();
        Object returnData =e.getReturnData();
        // A child form closed without data, or a callback without an action id, changes nothing.
        if (StringUtils.isEmpty(actionId) || null==returnData) {
            return ;
        }
        if(PLUGINS.contains(actionId)){
            // The plugin editor returns a map whose "value" entry is the list of plugin maps. It
            // is turned into JSON and stored in the field named by the action id.
            Map<String,Object> dataMap =(Map<String, Object>) returnData;
            List<Map<String,Object>> plugins = (List<Map<String, Object>>) dataMap.get("value");
            this.getModel().setValue(actionId, IdePluginKit.getJson(plugins));
        }else if("btn_xml".equals(actionId)){
        	// The XML editor returns the edited XML as a string.
        	updateXml((String)returnData);
        }
    }
    
    /**
     * 更新当前编辑区域
     * 
     * @param xml 更新的XML配置文件
     */
	private void updateXml(String xml)
    {
        // An empty result leaves the node unchanged.
        if ( StringUtils.isEmpty(xml) )
        {
            return;
        }
        
        WarnTreeDataNode rootNode = this.treeHolder.getRootTreeNode();
        String currentId = this.treeHolder.getCurrentTreeNodeId();
        WarnTreeDataNode currentNode = rootNode.findById(currentId);
        // The parent's metadata, or null at the root, is the base the edited XML is parsed
        // against.
        WarnTreeDataNode parentNode = rootNode.findById(currentNode.getParentId());
        EarlyWarnTemplate template = new EarlyWarnTemplate();
        EarlyWarnMetadata parentMeta = (parentNode == null) ? null : parentNode.deserialize();
        // 解析之后的元数据, 需要单独处理
        EarlyWarnMetadata newMeta = template.getMetadata(xml, parentMeta);
        
        //将元数据中的部署信息更新到新的元数据
        DesignEarlyWarnMeta designMeta = currentNode.getDesignMeta();
        // Design details already held by the node are carried over onto the parsed metadata.
        newMeta.convertFromDesignMeta(designMeta);
        
        // 重新组建XML传递给前端, 并更新到缓存对象中
        String fullXml = template.buildDiffXml(newMeta, null, false);
        designMeta.setDataXml(fullXml);
        String designJson = SerializationUtils.toJsonString(designMeta);
        currentNode.setDesignJson(designJson);
        // The node is marked modified and the tree cache updated before the edit area is reloaded
        // from the same node.
        currentNode.setModified(true);
        this.treeHolder.updateTreeDataNodeCache(rootNode);
        // 刷新编辑区数据
        this.editHolder.setEditNode(currentNode);
    }
    
    /**
     * 参数构造, 打开预警对象设计器
     * 
     * @param number 业务预警对象编码
     * @return
     */
    public static FormShowParameter show(String number)
    {
        // Opens the designer in a new main tab, passing the object number under the same "number"
        // key that afterCreateNewData reads.
        FormShowParameter params = new FormShowParameter();
        params.setFormId(FORM_NUMBER);
        params.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        params.setCustomParam("number", number);
        return params;
    }
    
    /**
	 * 操作按钮没有权限时提示
	 */
	private void showNoPermissionErrorNotification(String opName) {
		// The error names the form caption as the object and the given operation name.
		this.getView().showErrorNotification(String.format(ResManager.loadKDString("您没有“%1$s”的“%2$s”操作的功能权限。",  "EarlyWarnDesignerEditPlugin_39", BOS_EARLYWARN),
				this.getView().getFormShowParameter().getCaption(), opName));
	}
}
