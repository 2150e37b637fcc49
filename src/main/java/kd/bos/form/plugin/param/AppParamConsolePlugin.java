/*
 * Drives a console that embeds one org's parameter page at a time. afterCreateNewData records the
 * parameter form id and the permitted org ids (top org first, then its children in the view) in
 * the page cache. afterBindData then sets the org field's visibility and opens the first org's
 * page. Changing the org field swaps the embedded page, and the save button writes that page's
 * data for the org in its custom parameters. The cache keys paramFormId, permOrgIds, paramOrgId
 * and paramPageId hold the state these steps share.
 */
package kd.bos.form.plugin.param;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.mvc.parameter.ParameterModel;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;

/**
 * The application parameter console: opened for an application ("cloudId" or "appId") in an org view ("viewType"),
 * it shows the application's parameter form for one permitted org at a time (the top org and the orgs below it, kept
 * in the page cache as permOrgIds) in a container, and saves it for that org.
 */
public class AppParamConsolePlugin extends ParamConsolePlugin implements TreeNodeClickListener, SearchEnterListener, TabSelectListener {
    protected static final String APP_TREEKEY = "apptree";
    /**
     * JSON list of Long org ids, written once in afterCreateNewData and read by viewChange and
     * getFirstPermOrg.
     */
    private static final String PERM_ORG_IDS = "permOrgIds";
    private static final String PARAM_FORM_ID = "paramFormId";
    /**
     * Page id of the embedded parameter page now shown, null until the first one opens; the save
     * button and the page swap both look the view up by it.
     */
    private static final String PARAM_PAGE_ID = "paramPageId";
    /**
     * The shown page's org id as text, compared so that picking the same org again does nothing.
     */
    private static final String PARAM_ORG_ID = "paramOrgId";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The form id comes from the published parameter object addressed by the cloudId and appId
        // custom parameters, either of which may be null.
        ParamPublishObject publishObject = parameterReaderService.getParameterObject(getCustomParam("cloudId"), getCustomParam("appId"));
        getPageCache().put(PARAM_FORM_ID, publishObject.getFormId());
        long topOrgId = getTopOrgId();
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(topOrgId);
        // Children are fetched for the view named by viewType; the top org is added first so that
        // getFirstPermOrg picks it.
        for (Map<String, Object> org : OrgViewServiceHelper.getAllChildrenData(String.valueOf(topOrgId), getCustomParam("viewType"))) {
            orgIds.add((Long) org.get("id"));
        }
        // Kept as JSON because the page cache holds strings; top org 100 with children 101 and 102
        // gives the list [100,101,102].
        getPageCache().put(PERM_ORG_IDS, SerializationUtils.toJsonString(orgIds));
    }

    /** The console opens on the application's tab, with the first permitted org's parameters. */
    @Override
    public void afterBindData(EventObject e) {
        // A made-up tab event runs viewChange before any page opens, so the org field's visibility
        // is settled first.
        tabSelected(new TabSelectEvent(this, "apptab"));
        String formId = getPageCache().get(PARAM_FORM_ID);
        // No org has been recorded yet, so the same-org check in afterOrgPropChage cannot skip and
        // the first permitted org's page opens.
        afterOrgPropChage(formId, getFirstPermOrg(formId));
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        viewChange();
    }

    /** Hides the org when there is only one to choose. */
    protected void viewChange() {
        // One permitted org passes true and hides the org field; two or more pass false and keep
        // it visible.
        setSingleOrgView(SerializationUtils.fromJsonStringToList(getPageCache().get(PERM_ORG_IDS), Long.class).size() == 1);
    }

    protected void setSingleOrgView(boolean visible) {
        // The flag is inverted: visible true hides the org field, false shows it.
        getView().setVisible(!visible, getShowOrgKey());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The first change is read before the property name is checked, so this runs for every
        // changed property.
        Object newOrg = e.getChangeSet()[0].getNewValue();
        // Only a non-null new value of the org field swaps the page; clearing the field leaves the
        // current page in place.
        if (getShowOrgKey().equals(e.getProperty().getName()) && newOrg != null) {
            afterOrgPropChage(getPageCache().get(PARAM_FORM_ID), Long.parseLong(newOrg.toString()));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The page is looked up before the key check; with no page opened yet the lookup gives
        // null and nothing is saved.
        IFormView page = getView().getView(getPageCache().get(PARAM_PAGE_ID));
        if ("btnsave".equals(evt.getItemKey()) && page != null) {
            saveAppParam(page.getModel());
        }
    }

    /** Shows the parameter form for the org, in place of the one shown before. */
    protected void afterOrgPropChage(String formId, long orgId) {
        // Choosing the org already shown is a no-op: no reopen and no model change.
        if (String.valueOf(orgId).equals(getPageCache().get(PARAM_ORG_ID))) {
            return;
        }
        // The org is recorded before the field is set, so a propertyChanged raised by setValue
        // reaches the check above and returns.
        getPageCache().put(PARAM_ORG_ID, String.valueOf(orgId));
        getModel().setValue(getShowOrgKey(), String.valueOf(orgId));
        // The previous page is closed first so that the container holds one parameter page at a
        // time.
        IFormView shown = getView().getView(getPageCache().get(PARAM_PAGE_ID));
        if (shown != null) {
            shown.close();
        }
        FormShowParameter page = new FormShowParameter();
        page.setFormId(formId);
        page.getOpenStyle().setShowType(ShowType.InContainer);
        // The page id joins this console's page id and the org, e.g. "abc-101", so each org's page
        // gets its own id.
        page.setPageId(getView().getPageId() + "-" + orgId);
        // The application's address is passed down to the child page, where buildAppParam reads it
        // back at save time; null values are not set.
        for (String key : new String[] {"cloudId", "appId", "viewType"}) {
            if (getCustomParam(key) != null) {
                page.setCustomParam(key, getCustomParam(key));
            }
        }
        // Set as a long here, while buildAppParam parses it back from its text.
        page.setCustomParam("orgId", orgId);
        // Stored before showForm so that itemClick and the next swap can find this page.
        getPageCache().put(PARAM_PAGE_ID, page.getPageId());
        getView().showForm(page);
    }

    /** Saves the parameter form's data for its org. */
    protected void saveAppParam(IDataModel dataModel) {
        // The model is cast to IParameterModel, so saving needs the embedded page to carry a
        // parameter model.
        AppParam appParam = buildAppParam((IParameterModel) dataModel);
        // Serializes the whole entity with defaults included, so the saved row holds every field,
        // not only the changed ones.
        ParameterWriter.saveSystemParameter(appParam.getCloudId(), appParam.getAppId(), appParam.getViewType(), appParam.getOrgId(),
                appParam.getActBookId(), toJson(dataModel.getDataEntity()));
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AppParamConsolePlugin_0", "bos-parameter"));
    }

    /** This console keeps each org's own values; the flat-org console pushes group-controlled ones down. */
    void syncParam(IParameterModel dataModel, DynamicObject currDynamicObject) {
    }

    /** The values of the fields marked true. */
    protected Map<String, Object> getSyncParamValueMap(DynamicObject dataEntity, Map<String, Boolean> syncParams) {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Boolean> param : syncParams.entrySet()) {
            // A key is kept only when its flag is TRUE and the entity type has that property:
            // {a=true, b=false, x=true} with no property x yields only a's value.
            if (Boolean.TRUE.equals(param.getValue()) && dataEntity.getDataEntityType().getProperty(param.getKey()) != null) {
                values.put(param.getKey(), dataEntity.get(param.getKey()));
            }
        }
        return values;
    }

    /** The address of the parameters a parameter form shows. */
    protected AppParam buildAppParam(IParameterModel dataModel) {
        Object orgId = dataModel.getCustomParam("orgId");
        // Without an orgId custom parameter the address falls back to org 0; the last two values
        // are 0 in every case.
        return new AppParam((String) dataModel.getCustomParam("cloudId"), (String) dataModel.getCustomParam("appId"),
                (String) dataModel.getCustomParam("viewType"), orgId == null ? 0L : Long.parseLong(orgId.toString()), 0L, 0L);
    }

    /** Writes the values into the saved parameters of each org but appParam's own; gives the number of orgs written. */
    protected int syncParamToSubOrg(String entityName, AppParam appParam, Map<String, Object> values, List<Long> orgIds) {
        int count = 0;
        for (Long orgId : orgIds) {
            // The source org is skipped: with orgs [100,101,102] and appParam's org 100, two orgs
            // are written and 2 is returned.
            if (orgId.equals(appParam.getOrgId())) {
                continue;
            }
            Map<String, Object> address = new HashMap<>();
            address.put("cloudId", appParam.getCloudId());
            address.put("appId", appParam.getAppId());
            address.put("viewType", appParam.getViewType());
            address.put("orgId", orgId);
            // Each org gets its own model addressed by cloudId, appId, viewType and orgId; only
            // the given keys are set on it before it is serialized and saved.
            ParameterModel model = new ParameterModel(entityName, getView().getPageId() + "-sync", address, null);
            for (Map.Entry<String, Object> value : values.entrySet()) {
                model.setValue(value.getKey(), value.getValue());
            }
            ParameterWriter.saveSystemParameter(appParam.getCloudId(), appParam.getAppId(), appParam.getViewType(), orgId,
                    appParam.getActBookId(), toJson(model.getDataEntity()));
            count++;
        }
        return count;
    }

    private static String toJson(DynamicObject dataEntity) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dataEntity.getDynamicObjectType());
        // Default values are serialized too, so fields still at their defaults are written out.
        binder.setSerializeDefaultValue(true);
        return new DcJsonSerializer(binder).serializeToString(dataEntity, null);
    }

    /** The first permitted org. */
    protected long getFirstPermOrg(String formId) {
        List<Long> orgIds = SerializationUtils.fromJsonStringToList(getPageCache().get(PERM_ORG_IDS), Long.class);
        // An empty list falls back to the root org; formId plays no part in the result.
        return orgIds.isEmpty() ? getTopOrgId() : orgIds.get(0);
    }

    protected long getTopOrgId() {
        return OrgUnitServiceHelper.getRootOrgId();
    }

    protected String getShowOrgKey() {
        return "org";
    }

    protected Long getSelectedOrgId() {
        Object orgId = getModel().getValue(getShowOrgKey());
        // The value's text is parsed, so it must be a whole number; null passes through as null.
        return orgId == null ? null : Long.valueOf(orgId.toString());
    }

    private String getCustomParam(String key) {
        Object value = getView().getFormShowParameter().getCustomParam(key);
        // Custom parameters come back as text, so a numeric id arrives in its string form; a
        // missing key stays null.
        return value == null ? null : value.toString();
    }
}
