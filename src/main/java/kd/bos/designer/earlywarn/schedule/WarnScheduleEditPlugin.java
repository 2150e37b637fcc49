/*
 * Edits an early-warning schedule. When the form opens, it reads the schedule id, app id and copy
 * flag from the show parameters. It then loads the stored schedule, or builds a blank or cloned
 * one, and passes it to four view holders that fill the detail, condition, message and period
 * areas. The toolbar actions all go through doSave. doSave checks permission, lets every holder
 * validate, has each holder write its part into the metadata, persists it, calls JobKit.sync and
 * clears the dirty flag. Clicked controls open sub-dialogs whose results come back through
 * closedCallBack under the same control key. Field edits cascade: a new app clears the early warn,
 * a new early warn resets the message settings, and period values are clamped.
 */
package kd.bos.designer.earlywarn.schedule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.earlywarn.kit.CollectionKit;
import kd.bos.designer.earlywarn.kit.JobKit;
import kd.bos.designer.earlywarn.kit.StringKit;
import kd.bos.designer.earlywarn.permission.EarlyWarnPermission;
import kd.bos.designer.earlywarn.permission.EarlyWarnPermissionEnum;
import kd.bos.designer.earlywarn.schedule.bo.WSPeriodBo;
import kd.bos.designer.earlywarn.schedule.widget.WSEditConditionViewHolder;
import kd.bos.designer.earlywarn.schedule.widget.WSEditDetailViewHolder;
import kd.bos.designer.earlywarn.schedule.widget.WSEditMessageViewHolder;
import kd.bos.designer.earlywarn.schedule.widget.WSPeriodDialogViewHolder;
import kd.bos.designer.earlywarn.utils.LogUtils;
import kd.bos.designer.earlywarn.utils.ParamsUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.log.WarnScheduleOperationType;
import kd.bos.entity.earlywarn.log.WarnScheduleStatus;
import kd.bos.entity.earlywarn.warnschedule.MessageContent;
import kd.bos.entity.earlywarn.warnschedule.WarnCondition;
import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageReceiverType;
import kd.bos.entity.earlywarn.warnschedule.runcycle.RunCyclePeriodType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.metadata.earlywarn.warn.EarlyWarnReader;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleReader;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleTemplate;
import kd.bos.orm.query.QFilter;
import kd.bos.service.earlywarn.EarlyWarnServiceResult;
import kd.bos.service.earlywarn.engine.action.EngineLog;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.earlywarn.WarnScheduleMetaServiceHelper;

/**
 * 预警执行方案定义界面
 */
public class WarnScheduleEditPlugin extends FormulaConditionPlugin implements BeforeF7SelectListener {

    /**
     * These holders are built in initialize and used by every handler below. Validation, assembly
     * into metadata and re-initialisation are all split across them in the same detail, condition,
     * message, period order.
     */
    private WSEditDetailViewHolder detailViewHolder;
    private WSEditConditionViewHolder conditionViewHolder;
    private WSEditMessageViewHolder messageViewHolder;
    private WSPeriodDialogViewHolder periodViewHolder;


    @Override
    public void initialize() {
        super.initialize();
        // Each holder captures this plugin's view, and some capture the model or page cache. The
        // condition holder gets no model and the period holder gets no page cache.
        detailViewHolder = new WSEditDetailViewHolder(this.getView(), this.getModel(), this.getPageCache());
        conditionViewHolder = new WSEditConditionViewHolder(this.getView(), this.getPageCache());
        messageViewHolder = new WSEditMessageViewHolder(this.getView(), this.getModel(), this.getPageCache());
        periodViewHolder = new WSPeriodDialogViewHolder(this.getView(), this.getModel());

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these controls reach click(), which opens the matching dialog. The same keys
        // are reused as close-callback ids so that closedCallBack can route each dialog's result.
        this.addClickListeners(
                MONITOR_PERIOD,
                MSG_RECEIVER,
                MSG_SINGLE_CONTENT,
                MSG_MERGE_CONTENT);
        //修改业务预警事件
        BasedataEdit bdEarlyWarn = this.getView().getControl(EARLY_WARN);
        // If the layout has no early_warn control, no F7 filter is attached and the picker is left
        // unfiltered.
        if (bdEarlyWarn != null) {
            bdEarlyWarn.addBeforeF7SelectListener(this);
        }
        // Toolbar item clicks are dispatched by key in itemClick.
        addItemClickListeners(TOOL_BAR);
    }

    /**
     * 工具栏按钮点击监听
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        // Save, save-and-new, save-and-copy, execute and sync all start with doSave. Keys not
        // listed fall to default and are ignored.
        switch (key) {
            case BTN_SAVE:
                doSaveOption();
                break;
            case BTN_SAVE_AND_NEW:
                doSaveAndNewOption();
                break;
            case BTN_SAVE_AND_COPY:
                doSaveAndCopyOption();
                break;
            case BTN_EXECUTE:
                doExecute();
                break;
            case BTN_SYNC:
                doSync();
                break;
            default:
                break;
        }

    }

    /**
     * Restricts the early-warn picker to warns of the currently selected business app. With no app
     * chosen, or for any other F7 field, the list opens unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 获取当前的应用 ID 字段值
        Object bizapp = getModel().getValue("biz_app");
        if (bizapp != null) {
            // 获取应用 ID 字段值
            String appid = (String) ((DynamicObject) bizapp).get("id");
            // 监听业务预警字段的弹出框，按应用过滤
            if ("early_warn".equals(e.getProperty().getName())) {
                ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
                ListFilterParameter filterParam = listShowParameter.getListFilterParameter();
                List<QFilter> qfilters = filterParam.getQFilters();
                QFilter qfilter = new QFilter("biz_app_id", "=", appid);
                // The app filter is combined with the first existing list filter through and().
                // When the list has no filters, it is added as the only one.
                if (!qfilters.isEmpty())
                    qfilters.get(0).and(qfilter);
                else qfilters.add(qfilter);
                // The app id is also passed as a custom parameter to the list form.
                listShowParameter.setCustomParam("pagetype", "extend");
                listShowParameter.setCustomParam("refappid", appid);
            }
        }
    }

    /**
     * Intercepts closing so that unsaved edits can be confirmed. The "close" cache entry is set by
     * confirmCallBack once the user agrees to leave, which lets the second close through without
     * another prompt.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 已确认直接退出时不再提示
        if (getPageCache().get("close") == null) {
            // 判断是否有编辑
            if (getModel().getDataChanged()) {
                // The close is cancelled here. It only resumes from confirmCallBack if the user
                // picks Yes.
                e.setCancel(true);
                // 赋值按钮
                Map<Integer, String> btnNameMaps = new HashMap<>();
                // Yes is relabelled as leaving without saving and No as returning to edit. So the
                // Yes test in confirmCallBack means "discard".
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "WarnScheduleEditPlugin_15", BOS_EARLYWARN));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "WarnScheduleEditPlugin_16", BOS_EARLYWARN));
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "WarnScheduleEditPlugin_17", BOS_EARLYWARN);
                this.getView().showConfirm(msg, String.valueOf(getModel().getChangeDesc()), MessageBoxOptions.YesNo, ConfirmTypes.Save,
                        new ConfirmCallBackListener("continue_close", this), btnNameMaps);
            } else if (getView().getParentView() != null) {
                // 向列表页，传入元数据缓存被修改标识
                getView().getParentView().getPageCache().remove((String) getView().getFormShowParameter().getCustomParam(PARAM_WARN_SCHEDULE_ID));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the "continue_close" prompt answered with Yes acts here. On No the page simply
        // stays open, since beforeClosed already cancelled the close.
        if ("continue_close".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Any non-null value works because beforeClosed only tests for presence. Without this
            // entry, the close() below would be intercepted and prompt again.
            getPageCache().put("close", "");
            if (getView().getParentView() != null) {
                // 向列表页，传入元数据缓存被修改标识
                this.getView().getParentView().getPageCache().remove((String) getView().getFormShowParameter().getCustomParam(PARAM_WARN_SCHEDULE_ID));
            }
            this.getView().close();
        }
    }

    /**
     * Runs the schedule once on demand. The user needs the MANUAL permission, and the form is
     * saved first so the service runs the current edits. The run is then wrapped in a manual
     * engine-log entry, and the status returned by the app's EarlyWarnService decides the
     * notification and the final log status.
     */
    private void doExecute() {
        // Permissions are checked for the current user, whose id is parsed as a long, against the
        // fixed app and entity constants declared below.
        if (!EarlyWarnPermission.permissionVerification(EarlyWarnPermissionEnum.MANUAL, Long.parseLong(RequestContext.get().getUserId()), APPID, ENTITY_NAME)) {
            showNoPermissionErrorNotification(ResManager.loadKDString("手工执行", "WarnScheduleEditPlugin_1", BOS_EARLYWARN));
            return;
        }
        if (!doSave()) {
            return;
        }
        String warnScheduleId = detailViewHolder.getId();
        String bizAppId = detailViewHolder.getBizAppId();
        // Reloaded with copyFlag false to read the stored biz app id. If the referenced early warn
        // no longer exists, this also shows the invalid-scheme notification.
        WarnScheduleMetadata warnSchedule = getWarnSchedule(bizAppId, warnScheduleId, false);
        // The log's id is passed to the service so its records join this manual run. log.end later
        // closes the run with Success or Failure.
        EngineLog log = EngineLog.getInstance(warnScheduleId, WarnScheduleOperationType.Manual);
        log.logNow(ResManager.loadKDString("手工执行", "WarnScheduleEditPlugin_1", BOS_EARLYWARN), ResManager.loadKDString("手动执行开始", "WarnScheduleEditPlugin_2", BOS_EARLYWARN));
        String appNumber = BizAppServiceHelp.getAppNumByAppId(warnSchedule.getBizappId());
        // The remote call goes to the app that owns the schedule. Its app number is resolved from
        // the biz app id.
        EarlyWarnServiceResult result = (EarlyWarnServiceResult) DispatchServiceHelper.invokeBOSService(appNumber, EARLY_WARN_SERVICE, "execute",
                new Object[]{warnScheduleId, WarnScheduleOperationType.Manual.toString(), log.getEarlyWarnLogId()});
        log.logNow(ResManager.loadKDString("手工执行", "WarnScheduleEditPlugin_1", BOS_EARLYWARN), ResManager.loadKDString("手动执行结束", "WarnScheduleEditPlugin_3", BOS_EARLYWARN));
        // Any status other than SUCCESS is treated as failure, and the service's message is
        // formatted into the error text.
        EarlyWarnServiceResult.Status status = result.getStatus();
        if (EarlyWarnServiceResult.Status.SUCCESS == status) {
            this.getView().showSuccessNotification(ResManager.loadKDString("手动执行成功。", "WarnScheduleEditPlugin_4", BOS_EARLYWARN));
            log.end(WarnScheduleStatus.Success);
        } else {
            String msg = String.format(ResManager.loadKDString("手动执行失败，原因为：%s", "WarnScheduleEditPlugin_5", BOS_EARLYWARN), result.getMessage());
            this.getView().showErrorNotification(msg);
            log.end(WarnScheduleStatus.Failure);
        }
    }

    /**
     * Sync makes no call of its own: doSave already calls JobKit.sync, so a successful save is
     * reported as a successful sync.
     */
    private void doSync() {
        // This message appears in addition to any error that doSave or a holder's check already
        // showed.
        if (!doSave()) {
            // 保存失败，则不执行同步。
            this.getView().showErrorNotification(ResManager.loadKDString("同步至调度中心失败。", "WarnScheduleEditPlugin_6", BOS_EARLYWARN));
            return;
        }
        // 保存成功，则同步至调度中心。
        this.getView().showSuccessNotification(ResManager.loadKDString("成功同步至调度中心。", "WarnScheduleEditPlugin_7", BOS_EARLYWARN));
    }

    /**
     * After saving, the page is turned into a copy of the saved schedule. getWarnSchedule with
     * copyFlag true assigns a new id and a suffixed number and name, and the detail, condition and
     * message holders are re-initialised with it.
     */
    private void doSaveAndCopyOption() {
        if (!doSave()) {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", WARN_SCHEDULE_EDIT_PLUGIN_0, BOS_EARLYWARN));
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", WARN_SCHEDULE_EDIT_PLUGIN_8, BOS_EARLYWARN));

        // 复制
        if (!EarlyWarnPermission.permissionVerification(EarlyWarnPermissionEnum.COPY, Long.parseLong(RequestContext.get().getUserId()), APPID, ENTITY_NAME)) {
            showNoPermissionErrorNotification(ResManager.loadKDString("复制", "WarnScheduleEditPlugin_20", BOS_EARLYWARN));
            return;
        }
        String warnScheduleId = detailViewHolder.getId();
        String bizAppId = detailViewHolder.getBizAppId();
        WarnScheduleMetadata warnSchedule = getWarnSchedule(bizAppId, warnScheduleId, true);
        detailViewHolder.init(warnSchedule);
        conditionViewHolder.init(warnSchedule, new CloseCallBack(this, "container_custom_form"));
        // The filter grid is reset with an empty FilterCondition rather than the filter of the
        // copied schedule.
        FilterCondition filterCondition = new FilterCondition();
        conditionViewHolder.initFilterGridData(filterCondition);
        messageViewHolder.init(warnSchedule);
    }

    /**
     * Same flow as save-and-copy, except the holders are re-initialised with a blank template
     * instead of a copy. The NEW permission is checked after the save.
     */
    private void doSaveAndNewOption() {
        if (!doSave()) {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", WARN_SCHEDULE_EDIT_PLUGIN_0, BOS_EARLYWARN));
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", WARN_SCHEDULE_EDIT_PLUGIN_8, BOS_EARLYWARN));

        // 新增
        if (!EarlyWarnPermission.permissionVerification(EarlyWarnPermissionEnum.NEW, Long.parseLong(RequestContext.get().getUserId()), APPID, ENTITY_NAME)) {
            showNoPermissionErrorNotification(ResManager.loadKDString("新增", "WarnScheduleEditPlugin_21", BOS_EARLYWARN));
            return;
        }
        WarnScheduleMetadata warnSchedule = WarnScheduleTemplate.createBlankMeta();
        detailViewHolder.init(warnSchedule);
        conditionViewHolder.init(warnSchedule, new CloseCallBack(this, "container_custom_form"));
        FilterCondition filterCondition = new FilterCondition();
        conditionViewHolder.initFilterGridData(filterCondition);
        messageViewHolder.init(warnSchedule);
    }

    /**
     * Only success is reported here. On failure, doSave or the holder that rejected the data has
     * already shown its own message.
     */
    private void doSaveOption() {
        if (!doSave()) {
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", WARN_SCHEDULE_EDIT_PLUGIN_8, BOS_EARLYWARN));
    }

    /**
     * Resource project used for every ResManager lookup in this plugin.
     */
    private static final String BOS_EARLYWARN = "bos-earlywarn";
    private static final String WARN_SCHEDULE_EDIT_PLUGIN_0 = "WarnScheduleEditPlugin_0";
    private static final String EARLY_WARN_SERVICE = "EarlyWarnService";
    private static final String WARN_SCHEDULE_EDIT_PLUGIN_8 = "WarnScheduleEditPlugin_8";
    /**
     * APPID and ENTITY_NAME are the app and entity that every permission check is made against.
     */
    private static final String APPID = "cts";
    private static final String ENTITY_NAME = "bos_warnschedule";

    /**
     * Carries the loaded schedule's filter from afterCreateNewData to afterBindData, where the
     * grid is filled. Save-and-new and save-and-copy do not update it.
     */
    private FilterCondition filterCondition;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // These custom parameters are the ones set by the static show() method.
        FormShowParameter formShowParam = this.getView().getFormShowParameter();
        String warnScheduleId = (String) formShowParam.getCustomParam(PARAM_WARN_SCHEDULE_ID);
        String bizAppId = (String) formShowParam.getCustomParam(PARAM_BIZ_APP_ID);
        Boolean copyFlag = (Boolean) formShowParam.getCustomParam(PARAM_COPY);
        // A form opened without the copy parameter is treated as an edit, not a copy.
        copyFlag = copyFlag == null ? Boolean.FALSE : copyFlag;

        // 创建并获取预警执行方案数据
        WarnScheduleMetadata warnSchedule = getWarnSchedule(bizAppId, warnScheduleId, copyFlag);
        WarnCondition condition = warnSchedule.getWarnSchedule().getWarnCondition();
        // Kept in the field because the filter grid is filled only after binding.
        filterCondition = condition.getFilterCondition();
        // 填充布局
        detailViewHolder.init(warnSchedule);
        conditionViewHolder.init(warnSchedule, new CloseCallBack(this, "container_custom_form"));
        messageViewHolder.init(warnSchedule);
        // The period holder is initialised only here. The save-and-new and save-and-copy paths
        // re-initialise the other three holders.
        periodViewHolder.init(warnSchedule);


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The filter grid is filled once binding has finished, using the condition captured in
        // afterCreateNewData.
        conditionViewHolder.initFilterGridData(filterCondition);
    }


    /**
     * 获取预警执行方案
     */
    private WarnScheduleMetadata getWarnSchedule(String bizAppId, String warnScheduleId, boolean copyFlag) {

        // Starts from a blank template tagged with the caller's app. That template is returned
        // unchanged when the id is blank or not stored, so a new schedule gets the app id it was
        // opened with.
        WarnScheduleMetadata warnSchedule = WarnScheduleTemplate.createBlankMeta();
        warnSchedule.getWarnSchedule().setBizAppId(bizAppId);
        if (StringKit.isNotBlank(warnScheduleId) && WarnScheduleReader.idExists(warnScheduleId)) {
            // A stored schedule replaces the template entirely, so its own biz app id applies and
            // the bizAppId argument is ignored.
            warnSchedule = WarnScheduleMetaServiceHelper.loadMetaById(warnScheduleId, false);
            if (copyFlag) {
                // 复制新增
                String newId = StringKit.toSafeString(DBServiceHelper.genGlobalLongId());
                warnSchedule.setId(newId);
                warnSchedule.setNumber(warnSchedule.getNumber() + "_copy");
                LocaleString name = warnSchedule.getName();
                name.setLocaleValue(name.getLocaleValue() + ResManager.loadKDString("_复制", "WarnScheduleEditPlugin_9", BOS_EARLYWARN));
                warnSchedule.setName(name);
            }
            String earlyWarnId = warnSchedule.getWarnSchedule().getEarlyWarnId();
            // A missing referenced early warn only produces a notification. The schedule is still
            // returned and the form still fills.
            if (!EarlyWarnReader.idExists(earlyWarnId)) {
                // The message differs between editing an invalid schedule and copying one.
                String msg = !copyFlag ?
                        ResManager.loadKDString("业务预警对象已不存在，该方案已失效。", "WarnScheduleEditPlugin_10", BOS_EARLYWARN) :
                        ResManager.loadKDString("复制监控方案引用业务对象已不存在。", "WarnScheduleEditPlugin_11", BOS_EARLYWARN);
                this.getView().showErrorNotification(msg);
            }
        }
        return warnSchedule;
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        // The source is the clicked control. Its key selects which dialog to open, and each
        // dialog's result returns under that same key.
        Control control = (Control) e.getSource();
        String key = control.getKey();
        switch (key) {
            case MONITOR_PERIOD:
                showPeriodDialog();
                break;
            case MSG_RECEIVER:
                showMsgReceiverDialog();
                break;
            case MSG_SINGLE_CONTENT:
                showSingleMsgDialog();
                break;
            case MSG_MERGE_CONTENT:
                showMergeMsgDialog();
                break;
            default:
                break;
        }

    }

    /**
     * Opens the receiver chooser preloaded with the data source and the currently selected
     * receiver types. It returns a list of WarnMessageReceiverType handled in closedCallBack.
     */
    private void showMsgReceiverDialog() {
        // 预警对象数据源
        String dataSource = detailViewHolder.getDataSource();
        List<WarnMessageReceiverType> selectedItems = messageViewHolder.getSelectedReceiverTypes();
        CloseCallBack callback = new CloseCallBack(this, MSG_RECEIVER);
        FormShowParameter param = WarnSchemeReceiverPlugin.getFormShowParameter(dataSource, selectedItems, callback);
        this.getView().showForm(param);
    }

    /**
     * Opens the merge-message editor. An early warn must be chosen first, because the field tree
     * the editor offers comes from the owning app's EarlyWarnService as JSON for that warn and
     * data source.
     */
    private void showMergeMsgDialog() {
        String message = messageViewHolder.getMergeContent();
        String earlyWarnId = detailViewHolder.getEarlyWarn();
        String dataSourceNumber = detailViewHolder.getDataSource();
        if (StringKit.isBlank(earlyWarnId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择监控方案对应的业务预警对象。", "WarnScheduleEditPlugin_13", BOS_EARLYWARN));
            return;
        }
        String bizAppId = detailViewHolder.getBizAppId();
        String appNumber = BizAppServiceHelp.getAppNumByAppId(bizAppId);
        String result = (String) DispatchServiceHelper.invokeBOSService(appNumber, EARLY_WARN_SERVICE, "getMergeMessageFieldTree",
                new Object[]{earlyWarnId, dataSourceNumber});
        TreeNode treeRoot = StringKit.isBlank(result) ? null : SerializationUtils.fromJsonString(result, TreeNode.class);
        // A blank result or a null tree only gives a tip. The editor still opens, with a null
        // tree.
        if (null == treeRoot) {
            this.getView().showTipNotification(ResManager.loadKDString("没有获取到预警对象字段信息，请检查预警对象数据源插件。", "WarnScheduleEditPlugin_23", BOS_EARLYWARN));
        }
        CloseCallBack callback = new CloseCallBack(this, MSG_MERGE_CONTENT);
        FormShowParameter param = WSMessageEditPlugin.show(message, treeRoot, callback);
        // When ParamsUtils reports the new warn scheme in use, the editor is opened under the form
        // id bos_ws_message_edit instead of the one show() set.
        if (ParamsUtils.isUserNewWarnScheme()) {
            param.setFormId("bos_ws_message_edit");
        }
        // Merge messages never use quick processing. closedCallBack likewise forces the flag to
        // false when this editor returns.
        param.setCustomParam("param_isQuickProcessing", false);
        param.setCustomParam("param_isMergeSendMessage", true);
        this.getView().showForm(param);
    }

    /**
     * Same as the merge editor, but it asks for the single-message field tree and passes the
     * holder's current quick-processing flag. Here the empty-warn check comes after the app id is
     * read.
     */
    private void showSingleMsgDialog() {
        String message = messageViewHolder.getSingleContent();
        String earlyWarnId = detailViewHolder.getEarlyWarn();
        String dataSourceNumber = detailViewHolder.getDataSource();
        String bizAppId = detailViewHolder.getBizAppId();
        if (StringKit.isBlank(earlyWarnId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择监控方案对应的业务预警对象。", "WarnScheduleEditPlugin_13", BOS_EARLYWARN));
            return;
        }
        String appNumber = BizAppServiceHelp.getAppNumByAppId(bizAppId);
        String result = (String) DispatchServiceHelper.invokeBOSService(appNumber, EARLY_WARN_SERVICE, "getSingleMessageFieldTree",
                new Object[]{earlyWarnId, dataSourceNumber});
        TreeNode treeRoot = StringKit.isBlank(result) ? null : SerializationUtils.fromJsonString(result, TreeNode.class);
        if (null == treeRoot) {
            this.getView().showTipNotification(ResManager.loadKDString("没有获取到预警对象字段信息，请检查预警对象数据源插件。", "WarnScheduleEditPlugin_23", BOS_EARLYWARN));
        }
        CloseCallBack callback = new CloseCallBack(this, MSG_SINGLE_CONTENT);
        FormShowParameter param = WSMessageEditPlugin.show(message, treeRoot, callback);
        // The flag is taken from the message holder, so reopening the editor shows the last saved
        // choice.
        param.setCustomParam("param_isQuickProcessing", messageViewHolder.isQuickProcessing());
        param.setCustomParam("param_isMergeSendMessage", false);
        this.getView().showForm(param);
    }

    /**
     * The order matters. Permission is checked first, then every holder validates. Next, the
     * stored metadata is loaded, or a blank template is used when the id is not stored, so values
     * the holders do not write keep their stored state. Then each holder writes its part. Returns
     * false without saving on any check failure.
     */
    private boolean doSave() {
        if (!EarlyWarnPermission.permissionVerification(EarlyWarnPermissionEnum.SAVE, Long.parseLong(RequestContext.get().getUserId()), APPID, ENTITY_NAME)) {
            showNoPermissionErrorNotification(ResManager.loadKDString("保存", "WarnScheduleEditPlugin_18", BOS_EARLYWARN));
            return false;
        }
        String bizAppId = detailViewHolder.getBizAppId();
        if (!checkData(bizAppId)) {
            return false;
        }
        String id = detailViewHolder.getId();
        WarnScheduleMetadata metadata;
        if (WarnScheduleMetaServiceHelper.idExists(id)) {
            metadata = WarnScheduleMetaServiceHelper.loadMetaById(id, false);
        } else {
            metadata = WarnScheduleTemplate.createBlankMeta();
        }
        detailViewHolder.assemble(metadata);
        conditionViewHolder.assemble(metadata);
        messageViewHolder.assemble(metadata);
        periodViewHolder.assemble(metadata);
        // Persisted before JobKit.sync, so the sync sees the saved metadata. An exception from
        // either call propagates before the dirty flag is cleared.
        WarnScheduleMetaServiceHelper.save(metadata);
        // 同步至调度中心
        JobKit.sync(metadata);
        // 重置数据变更标识
        getModel().setDataChanged(Boolean.FALSE);

        // 添加日志
        AppLogInfo logInfo = new AppLogInfo();
        // A log entry is written only for a completed save, filed under this form's number.
        logInfo.setOpName(ResManager.loadKDString("保存", "EarlyWarnCommon_Save", BOS_EARLYWARN));
        logInfo.setOpDescription(ResManager.loadKDString("保存成功。", WARN_SCHEDULE_EDIT_PLUGIN_8, BOS_EARLYWARN));
        logInfo.setBizObjID(FORM_NUMBER);
        LogUtils.addLog(this.getView(), logInfo);
        return true;
    }

    /**
     * Short-circuits, so the first holder that fails stops the rest and only its messages appear.
     * Only the condition check needs the app id.
     */
    private boolean checkData(String bizAppId) {
        return detailViewHolder.checkData()
                && conditionViewHolder.checkData(bizAppId)
                && messageViewHolder.checkData()
                && periodViewHolder.checkData();

    }

    /**
     * Opens the period dialog with the detail holder's current monitor period. The returned map is
     * applied through changeMonitorPeriod in closedCallBack.
     */
    private void showPeriodDialog() {
        WSPeriodBo period = detailViewHolder.getMonitorPeriod();
        FormShowParameter parameter = WarnSchedulePeriodDialogPlugin.show(period,
                new CloseCallBack(this, MONITOR_PERIOD));
        this.getView().showForm(parameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 得到改变的属性集合
        ChangeData[] changeDataArr = e.getChangeSet();
        // An empty or null change set ends the handler, including the period handling below.
        if (CollectionKit.isEmpty(changeDataArr)) {
            return;
        }
        // Only the first changed row is considered.
        ChangeData data = changeDataArr[0];
        // 属性基本信息
        IDataEntityProperty property = e.getProperty();
        // 新改变属性值
        String newVal = StringKit.toSafeString(data.getNewValue());
        // 原始属性值
        String oldVal = StringKit.toSafeString(data.getOldValue());
        // 未改变值
        if (StringKit.equals(newVal, oldVal)) {
            // Values are compared by their StringKit.toSafeString forms. When these match, the
            // handler returns early and the period handling is skipped as well.
            return;
        }
        String name = property.getName();
        // Every early_warn change clears the message types and msg_type and reloads the condition
        // area. The message panel is reset only when the number really differs, and the tip only
        // appears when a previous warn existed. Example: none to A resets with no tip, A to B
        // resets and tips.
        if (EARLY_WARN.equals(name)) {
            DynamicObject oldEarlyWarn = (DynamicObject) data.getOldValue();
            DynamicObject earlyWarn = (DynamicObject) data.getNewValue();
            detailViewHolder.changeEarlyWarn(earlyWarn);
            String earlyWarnNumber = earlyWarn == null ? "" : earlyWarn.getString("number");
            CloseCallBack callback = new CloseCallBack(this, "container_custom_form");
            conditionViewHolder.changeEarlyWarn(earlyWarnNumber, callback);
            String oldEarlyWarnNumber = oldEarlyWarn == null ? "" : oldEarlyWarn.getString("number");
            messageViewHolder.setMessageType(new ArrayList<>());
            if(earlyWarn != null) {
                // Combo items come from the new warn's data_source_id. When the warn is cleared,
                // no items are set.
                messageViewHolder.setComboItems(earlyWarn.getString("data_source_id"));
            }
            getModel().setValue("msg_type", "");
            if (!StringKit.equals(oldEarlyWarnNumber, earlyWarnNumber)) {
                // 通知消息页签显示面板改变
                messageViewHolder.changeEarlyWarn();
                if (StringKit.isNotBlank(oldEarlyWarnNumber)) {
                    String msg = ResManager.loadKDString("预警对象已修改，请重新设置预警内容。", "WarnScheduleEditPlugin_12", BOS_EARLYWARN);
                    this.getView().showTipNotification(msg);
                }
            }
        } else if ("biz_app".equals(name)) {
            Object oldValue = e.getChangeSet()[0].getOldValue();
            // The early warn is cleared only when an app was already chosen, since the early-warn
            // picker is filtered by app. Choosing the first app leaves any early warn in place.
            if (oldValue != null){
                getModel().setValue("early_warn" , null);
            }
        }
        // Runs after every change, not just period fields, because the range-type visibility below
        // depends on the row's current values.
        cycleConfigurationPropertyChange(changeDataArr, property);

    }

    /**
     * 周期配置改变属性监听
     *
     * @param changeDataArr
     * @param property
     */
    private void cycleConfigurationPropertyChange(ChangeData[] changeDataArr, IDataEntityProperty property) {
        // The period holder reacts to every property change first. The checks below then apply
        // only to specific fields.
        periodViewHolder.propertyChange(property, changeDataArr[0]);
        if (StringUtils.equals(PERIOD_REPEAT, property.getName()) || StringUtils.equals(PERIOD_TYPE, property.getName())) {
            // The repeat count is read from the row rather than from the change. A change of
            // period_type therefore re-checks the existing repeat count against the new unit.
            int periodValue = changeDataArr[0].getDataEntity().getInt(PERIOD_REPEAT);
            checkPeriodData(periodValue);
        }
        if (StringUtils.equals(PERIOD_CRON, property.getName())) {
            periodViewHolder.checkCron(changeDataArr[0].getDataEntity().getString(property));
        }
        // The range type is re-read on every change. date_range shows the time range and copies
        // start_date into monitor_start_time. from_start_date shows the single start time and sets
        // both start_date and end_date to it, so start time T gives range T..T. Other values leave
        // visibility unchanged.
        String newValue = (String) changeDataArr[0].getDataEntity().get(RANGE_TYPE);
        if (DATE_RANGE.equals(newValue)) {
            this.getView().setVisible(false, MONITOR_START_TIME);
            this.getView().setVisible(true, MONITOR_TIME_RANGE);
            getModel().getDataEntity().set(MONITOR_START_TIME, changeDataArr[0].getDataEntity().get(START_DATE));
        } else if (FROM_START_DATE.equals(newValue)) {
            this.getView().setVisible(false, MONITOR_TIME_RANGE);
            this.getView().setVisible(true, MONITOR_START_TIME);
            getModel().getDataEntity().set(START_DATE, changeDataArr[0].getDataEntity().get(MONITOR_START_TIME));
            getModel().getDataEntity().set(END_DATE, changeDataArr[0].getDataEntity().get(MONITOR_START_TIME));
        }
    }

    /**
     * Clamps the repeat count to the largest value its unit allows and shows a tip. Example: Hour
     * with 30 becomes 23, and Week with any value but 1 (zero included) becomes 1. Values within
     * the limit, and zero or negatives for the other units, pass unchanged, as does an unmatched
     * type.
     */
    private void checkPeriodData(int periodValue) {
        String typeValue = (String) getModel().getValue(PERIOD_TYPE);
        RunCyclePeriodType periodType = RunCyclePeriodType.getByValue(typeValue);
        if (RunCyclePeriodType.Minute == periodType && periodValue > 59) {
            getModel().setValue(PERIOD_REPEAT, 59);
            this.getView().showTipNotification(ResManager.loadKDString("重复时间单位为分钟，最多只能每59分钟重复执行。", "WarnSchedulePeriodDialogPlugin_0", BOS_EARLYWARN));
        } else if (RunCyclePeriodType.Hour == periodType && periodValue > 23) {
            getModel().setValue(PERIOD_REPEAT, 23);
            this.getView().showTipNotification(ResManager.loadKDString("重复时间单位为小时，最多只能每23小时重复执行。", "WarnSchedulePeriodDialogPlugin_1", BOS_EARLYWARN));
        } else if (RunCyclePeriodType.Day == periodType && periodValue > 31) {
            getModel().setValue(PERIOD_REPEAT, 31);
            this.getView().showTipNotification(ResManager.loadKDString("重复时间单位为天，最多只能每31天重复执行。", "WarnSchedulePeriodDialogPlugin_2", BOS_EARLYWARN));
        } else if (RunCyclePeriodType.Week == periodType && periodValue != 1) {
            getModel().setValue(PERIOD_REPEAT, 1);
            this.getView().showTipNotification(ResManager.loadKDString("重复时间单位为周，暂只支持每周重复执行。", "WarnSchedulePeriodDialogPlugin_7", BOS_EARLYWARN));
        } else if (RunCyclePeriodType.Month == periodType && periodValue > 12) {
            getModel().setValue(PERIOD_REPEAT, 12);
            this.getView().showTipNotification(ResManager.loadKDString("重复时间单位为月，最多只能每12月重复执行。", "WarnSchedulePeriodDialogPlugin_3", BOS_EARLYWARN));
        } else if (RunCyclePeriodType.Year == periodType && periodValue > 1) {
            getModel().setValue(PERIOD_REPEAT, 1);
            this.getView().showTipNotification(ResManager.loadKDString("重复时间单位为年，暂只支持每年重复执行。", "WarnSchedulePeriodDialogPlugin_4", BOS_EARLYWARN));
        }
    }

    /**
     * A blank action id or a null return value leaves the page unchanged. Otherwise the action id,
     * which is the control key used when the dialog opened, decides which holder takes the result.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (StringKit.isBlank(actionId) || null == returnData) {
            return;
        }
        switch (actionId) {
            case MONITOR_PERIOD:
                // The period dialog returns a map, which is applied to the detail area.
                detailViewHolder.changeMonitorPeriod((Map<String, Object>) returnData);
                break;
            case MSG_RECEIVER:
                messageViewHolder.setSelectedReceiverTypes((List<WarnMessageReceiverType>) returnData);
                break;
            case MSG_SINGLE_CONTENT:
                // The single-message result is a map with "text" and an optional
                // "isQuickProcessing". Anything other than a Boolean there counts as false.
                Object text = ((Map) returnData).get("text");
                boolean isQuickProcessing = false;
                if ((((Map) returnData).get("isQuickProcessing") instanceof Boolean)) {
                    isQuickProcessing = (boolean) ((Map) returnData).get("isQuickProcessing");
                }
                messageViewHolder.setSingleContent((String) text);
                messageViewHolder.setQuickProcessing(isQuickProcessing);
                break;
            case MSG_MERGE_CONTENT:
                // The merge result is either a MessageContent, stored as its JSON, or a map whose
                // "text" is stored as is.
                if (returnData instanceof MessageContent) {
                    messageViewHolder.setMergeContent(SerializationUtils.toJsonString(returnData));
                } else {
                    Object mergetext = ((Map) returnData).get("text");
                    messageViewHolder.setMergeContent((String) mergetext);
                }
                messageViewHolder.setQuickProcessing(false);
                break;
            default:
                break;
        }

    }

    /**
     * Custom-parameter keys set in show() and read in afterCreateNewData. The schedule id key also
     * selects the parent page-cache entry removed on close.
     */
    private static final String PARAM_BIZ_APP_ID = "bizAppId";
    private static final String PARAM_WARN_SCHEDULE_ID = "warnScheduleId";
    private static final String PARAM_COPY = "copy";

    /**
     * Used both as the form id in show() and as the bizObjID of the save log.
     */
    private static final String FORM_NUMBER = "bos_warnschedule_detail";

    /**
     * Toolbar and button keys matched in itemClick.
     */
    private static final String TOOL_BAR = "toolbarap";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_SAVE_AND_NEW = "btn_save_and_new";
    private static final String BTN_SAVE_AND_COPY = "btn_save_and_copy";

    private static final String BTN_SYNC = "btn_sync";
    private static final String BTN_EXECUTE = "btn_run";
    /**
     * The four click keys also serve as close-callback ids.
     */
    private static final String MONITOR_PERIOD = "monitor_period";
    private static final String MSG_RECEIVER = "msg_receiver";
    private static final String MSG_SINGLE_CONTENT = "msg_single_content";
    private static final String MSG_MERGE_CONTENT = "msg_merge_content";


    //预警对象名称
    private static final String EARLY_WARN = "early_warn";

    /**
     * Values of range_type compared in cycleConfigurationPropertyChange.
     */
    private static final String DATE_RANGE = "date_range";
    private static final String FROM_START_DATE = "from_start_date";

    private static final String MONITOR_START_TIME = "monitor_start_time";
    private static final String MONITOR_TIME_RANGE = "monitor_time_range";

    private static final String START_DATE = "start_date";
    private static final String END_DATE = "end_date";
    private static final String RANGE_TYPE = "range_type";


    /**
     * Period fields that trigger the repeat clamp and the cron check.
     */
    private static final String PERIOD_REPEAT = "period_repeat";
    private static final String PERIOD_TYPE = "period_type";
    private static final String PERIOD_CRON = "period_cron";

    /**
     * 打开预警执行方案定义界面
     *
     * @param bizAppId        业务应用id
     * @param warnScheduleId  预警执行方案id
     * @param copy            是否复制
     * @param callback        关闭回调函数
     * @return FormShowParameter 表单展示参数
     */
    public static FormShowParameter show(String bizAppId, String warnScheduleId, boolean copy, CloseCallBack callback) {
        // Builds the parameters that open this form in a new main tab. The three custom parameters
        // are read back in afterCreateNewData, and copy is boxed to a Boolean so the cast there
        // succeeds.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_NUMBER);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCloseCallBack(callback);
        parameter.setCustomParam(PARAM_BIZ_APP_ID, bizAppId);
        parameter.setCustomParam(PARAM_WARN_SCHEDULE_ID, warnScheduleId);
        parameter.setCustomParam(PARAM_COPY, copy);
        return parameter;
    }

    /**
     * The operation name is formatted into the localized no-permission message.
     */
    private void showNoPermissionErrorNotification(String opName) {
        this.getView().showErrorNotification(String.format(ResManager.loadKDString("您没有“预警监控方案”的“%s”操作的功能权限。", "WarnScheduleEditPlugin_22", BOS_EARLYWARN), opName));
    }

}
