/*
 * Parameter console at application level that replaces the inherited org picker with an org combo
 * box. viewChange fills that combo from the permitted org ids in the page cache, and adds a
 * virtual root entry for users who pass both admin checks. Non-admins see a one-time notice, which
 * confirmCallBack suppresses afterwards through a user setting. Changing the combo reloads the
 * parameters for that org through the parent. Saving while the parameter root org is selected also
 * pushes every group-control field value to the permitted sub-orgs.
 */
package kd.bos.form.plugin.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * @desc: 平台系统参数设置应用级别
 */
public class FlatOrgAppParamConsolePlugin extends AppParamConsolePlugin {

    /**
     * Callback id that links the first-entry notice to confirmCallBack.
     */
    private String FlatOrgAppParamUseFV_CALLBACK = "FlatOrgAppParamUseFVCallBack";
    /**
     * Key of the per-user setting. Storing "1" under it stops the notice from showing again.
     */
    private String FlatOrgAppParamUseFV = "FlatOrgAppParamUseFV";


    @Override
    public void initialize() {
        // Only tree clicks, toolbar items, the two book buttons and the search enter event are
        // wired here. The parent's initialize is not called.
        final TreeView tree = getControl(APP_TREEKEY);
        //增加表单事件
        tree.addTreeNodeClickListener(this);
        addItemClickListeners("toolbarap");
        addClickListeners("acctbook");
        addClickListeners("acctingbook");

        Search search = getView().getControl("searchap");
        search.addEnterListener(this);
    }


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        super.tabSelected(tabSelectEvent);

        //显示组织下拉列表，隐藏原所属组织控件
        this.getView().setVisible(true, getShowOrgKey());
        // The org combo is shown and the parent's own org control is hidden, so the user sees a
        // single org selector.
        this.getView().setVisible(false, super.getShowOrgKey());
        Map map = new HashMap();
        map.put("fp", ResManager.loadKDString("请输入组织名称/编码", "FlatOrgAppParamConsolePlugin_1", "bos-parameter"));
        // Updates the combo's metadata at runtime, placing a localized prompt under the "fp" key.
        this.getView().updateControlMetadata("orgfieldlist",  map);
    }

    @Override
    protected void saveAppParam(IDataModel dataModel) {

        // Read from the combo's value, so it is null when nothing is selected.
        Long selectedOrgId = this.getSelectedOrgId();
        if(selectedOrgId == ParameterOrgUtils.getParamRootOrgId()){
            // The data entity is taken before the parent save, and that same reference is then
            // given to syncParam.
            DynamicObject dataEntity = dataModel.getDataEntity();
            super.saveAppParam(dataModel);
            //选中了参数根组织 需要下级数据也同步下去
            this.syncParam((IParameterModel)dataModel, dataEntity);
        }else{
            super.saveAppParam(dataModel);
        }


    }

    @Override
    void syncParam(IParameterModel dataModel, DynamicObject currDynamicObject){

            // Every group-control field of the entity is marked for sync with true, so none is
            // left out at this point.
            List<String> gcFields = SystemParamServiceHelper.getGroupControlFields(currDynamicObject.getDataEntityType().getName());
            Map<String, Boolean> dbSyncParams = new HashMap(gcFields.size());

            //获取需要同步的参数，默认要同步的
            for (String fieldKey : gcFields) {
                dbSyncParams.put(fieldKey, true);
            }

            Map<String, Object> syncParamValueMap = this.getSyncParamValueMap(currDynamicObject, dbSyncParams);
            // If no value is produced for sync, nothing is published and no sub-org is touched.
            if (syncParamValueMap.isEmpty()) {
                return;
            }
            //构建需要同步的appParam
            AppParam appParam = this.buildAppParam(dataModel);

            // The parameter id comes from the published object of the app's cloud and app id, and
            // the org id from the combo.
            ParamPublishObject publishObject = parameterReaderService.getParameterObject(appParam.getCloudId(), appParam.getAppId());
            appParam.setParamId(publishObject.getId());
            appParam.setOrgId(this.getSelectedOrgId());

            String ids = this.getPageCache().get("permOrgIds");
            // The targets are the permitted org ids that the page cache holds as a JSON list.
            List<Long> orgIds = SerializationUtils.fromJsonStringToList(ids, Long.class);
            int count = this.syncParamToSubOrg(currDynamicObject.getDataEntityType().getName(), appParam, syncParamValueMap, orgIds);
            if (count > 0) {
                log.info("参数同步下级成功，共同步{}条数据。", count);
            }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();

        String paramFormId = this.getPageCache().get("paramFormId");

        // Only the combo is handled here; every other property goes to the parent.
        if (getShowOrgKey().equals(property.getName())) {

            Object newOrg = e.getChangeSet()[0].getNewValue();
            Object oldOrg = e.getChangeSet()[0].getOldValue();
            long orgId;

            // Clearing the combo puts the old org back and reloads the first permitted org, so the
            // selection never stays empty.
            if (newOrg == null) {
                this.getModel().setValue(this.getShowOrgKey(), oldOrg);
                orgId = this.getFirstPermOrg(paramFormId);
            } else {
                // A first assignment from null does not trigger a reload.
                if (oldOrg == null) {
                    return;
                }

                orgId = Long.parseLong(newOrg.toString());
                //如果设置的组织跟原组织相等，则不用重新查
                if (orgId == Long.parseLong(oldOrg.toString())) {
                    return;
                }
            }

            this.afterOrgPropChage(paramFormId, orgId);
        } else {
            super.propertyChanged(e);
        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {

        String callBackId = event.getCallBackId();
        if(FlatOrgAppParamUseFV_CALLBACK.equals(callBackId)) {
            //设置用户首次进入参数设置标记，下次进入不再弹出提示 用户级记录
            UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(),FlatOrgAppParamUseFV, "1");
            return;
        }
    }

    @Override
    protected void viewChange(){

        String isInitComBo =  getView().getPageCache().get("isInitComBo");
        // The notice is only considered on the first viewChange of a page and only for users who
        // are not admins. Users who acknowledged it earlier have the setting stored and skip it.
        if(isInitComBo == null &&!isSuperAdminUser()){

            //用户不是超级管理员时，首次进入给提醒
            String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), FlatOrgAppParamUseFV);
            if(null == setting){
                String msg =  ResManager.loadKDString("如需修改数据中心级参数，请联系administrator管理员进行修改。", "FlatOrgAppParamConsolePlugin_0", "bos-parameter");
                getView().showConfirm(
                        msg,
                        MessageBoxOptions.OK,
                        new ConfirmCallBackListener(FlatOrgAppParamUseFV_CALLBACK, ParamConsolePlugin.class.getName()));
            }
        }

        // The combo is rebuilt on each call, and the first-call marker is set only after that.
        this.setOrgListCombo();

        //标记初始化过
        getView().getPageCache().put("isInitComBo", "1");
    }


    @Override
    protected long getFirstPermOrg(String formId) {

        long orgId = getTopOrgId();

        // The parent lookup always runs. Its result is ignored only when the top org is the
        // virtual root.
        long returnOrgId = super.getFirstPermOrg(formId);

        //顶级组织为虚拟根组织时直接使用该组织
        if(orgId == ParameterOrgUtils.getVirtualRootOrg().getOrgId()){
            return orgId;
        }

        return returnOrgId;
    }


    /**
     * Overridden with an empty body, so calls to it do nothing in this form.
     */
    @Override
    protected void setSingleOrgView(boolean visible){

    }

    @Override
    protected long getTopOrgId(){
        long rootOrgId;
        //不是超级管理员，使用组织体系的根组织
        if(!isSuperAdminUser()){
            rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        } else {
            //超级管理员，使用参数根组织
            rootOrgId = ParameterOrgUtils.getParamRootOrgId();
        }
        return rootOrgId;
    }

    @Override
    protected String getShowOrgKey(){
        return "orgfieldlist";
    }

    @Override
    protected Long getSelectedOrgId() {
        Long orgId = null;
        String orgIdStr =  this.getModel().getDataEntity().getString(getShowOrgKey());
        if(StringUtils.isNotBlank(orgIdStr)){
            orgId = Long.parseLong(orgIdStr);
        }
        return orgId;
    }


    private boolean isSuperAdminUser(){
        long userId = RequestContext.get().getCurrUserId();
        boolean adminUser = PermissionServiceHelper.isAdminUser(userId, AdminType.Administrator);
        boolean superAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
        // Both checks must pass: a user who passes only one of them is treated as a non-admin.
        return adminUser && superAdmin;
    }



    private void setOrgListCombo(){


        String ids = this.getPageCache().get("permOrgIds");
        List<Long> orgIds = null;
        // With no permitted ids cached, the combo is left unchanged.
        if(StringUtils.isNotBlank(ids)) {
            orgIds = SerializationUtils.fromJsonStringToList(ids, Long.class);
            QFilter orgFilter = new QFilter("id", "in", orgIds);
            
            // Orgs are loaded from cache with the filter on the permitted ids, requesting number
            // ascending order.
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_org",
                    "id,name,number",
                    new QFilter[]{orgFilter}, "number asc");

            ComboEdit orgfieldlist = getView().getControl(getShowOrgKey());
            List<ComboItem> comboItems = new ArrayList<>(10);

            if(isSuperAdminUser()){
                //超级管理员需要添加虚拟机构
                ComboItem comboItem = new ComboItem(new LocaleString(ParameterOrgUtils.getVirtualRootOrg().getName()), String.valueOf(ParameterOrgUtils.getVirtualRootOrg().getOrgId()));
                comboItems.add(comboItem);
            }

            Set<Map.Entry<Object, DynamicObject>> dynamicObjects = dynamicObjectMap.entrySet();

            for(Map.Entry<Object, DynamicObject>  entry: dynamicObjects){
                DynamicObject dyobj = entry.getValue();

                Long id = dyobj.getLong("id");
                String number = dyobj.getString("number");
                String name = dyobj.getString("name");
                // Label is "number name" and value is the id: for number "01", name "HQ" and id
                // 100, the label is "01 HQ" and the value is "100".
                ComboItem comboItem = new ComboItem(new LocaleString(number + " " + name), String.valueOf(id));
                comboItems.add(comboItem);
            }

            orgfieldlist.setComboItems(comboItems);
            // The control is refreshed so the client shows the new item list.
            this.getView().updateView(this.getShowOrgKey());
        }

    }
}
