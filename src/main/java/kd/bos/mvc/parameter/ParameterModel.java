/*
 * Builds the single data entity of a parameter form. The constructor creates it with the form's
 * declared defaults, then load picks a ParameterReader call by the entity type's parameter kind
 * and copies the saved values of non-entry fields over those defaults. All later reads and writes
 * go to that entity; value writes set the change flag, which createNewEntryRow leaves alone. The
 * custom parameters given at construction supply the bill type id, the extend text and the
 * application address that load uses.
 */
package kd.bos.mvc.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ParameterEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.param.AppParam;
import kd.bos.param.ParameterReader;
import kd.bos.param.ParameterUtils;
import kd.bos.param.constant.UserParaType;

/**
 * The data model of a parameter form: the form's default values with what was saved for it on top. The form it
 * belongs to is bindFormId (else the custom parameter "bindFormId"); "billTypeId" and "extend" (a list or grid) narrow
 * bill-type and user parameters; "cloudId", "appId", "viewType" and "orgId" address application parameters.
 */
public class ParameterModel implements IDataModel, IParameterModel {
    private final ParameterEntityType entityType;
    private final Map<String, Object> customParams;
    private final String bindFormId;
    private final DynamicObject dataEntity;
    private boolean dataChanged;

    @SuppressWarnings("unchecked")
    public ParameterModel(String entityId, String pageId, Map customParams, String bindFormId) {
        // Order matters: createNewData and load below read entityType, customParams and
        // bindFormId, so these must be set first.
        this.entityType = ParameterEntityType.get(entityId);
        this.customParams = customParams == null ? new HashMap<>() : customParams;
        this.bindFormId = bindFormId != null ? bindFormId : (String) this.customParams.get("bindFormId");
        this.dataEntity = (DynamicObject) createNewData();
        Map<String, Object> saved = load();
        if (saved != null) {
            for (IDataEntityProperty p : entityType.getProperties()) {
                // Entry fields are never taken from the saved values, and saved keys with no
                // matching property are ignored, so entries keep what createNewData made.
                if (!((DynamicProperty) p).isEntry() && saved.containsKey(p.getName())) {
                    dataEntity.set(p.getName(), saved.get(p.getName()));
                }
            }
        }
    }

    private Map<String, Object> load() {
        long userId = RequestContext.get().getCurrUserId();
        // String.valueOf turns a null parameter type into "null", which falls to default, so the
        // form keeps only its defaults.
        switch (String.valueOf(entityType.getParameterType())) {
            case "bill":
                return ParameterReader.loadBillParameter(bindFormId);
            case "billtype":
                return ParameterReader.loadBillTypeParameter(bindFormId, getBindBillTypeId());
            case "option":
                // The three user kinds make the same reader call and differ only in the
                // UserParaType they pass.
                return ParameterReader.loadUserOptionParameter(userId, bindFormId, getExtend(), UserParaType.OPTION);
            case "listoption":
                return ParameterReader.loadUserOptionParameter(userId, bindFormId, getExtend(), UserParaType.LIST);
            case "gridoption":
                return ParameterReader.loadUserOptionParameter(userId, bindFormId, getExtend(), UserParaType.GRID);
            case "public":
                return ParameterReader.loadPublicParameter(entityType.getName());
            case "cloud":
            case "application":
                // Without an orgId no application parameters are read and the form shows its
                // defaults; a non-numeric orgId makes Long.parseLong throw.
                Object orgId = customParams.get("orgId");
                return orgId == null ? null : ParameterReader.loadAppParameter(new AppParam((String) customParams.get("cloudId"),
                        (String) customParams.get("appId"), (String) customParams.get("viewType"), Long.parseLong(orgId.toString()), 0L, 0L));
            default:
                return null;
        }
    }

    public String getBindFormId() {
        return bindFormId;
    }

    public Long getBindBillTypeId() {
        Object billTypeId = customParams.get("billTypeId");
        // Blank gives null; otherwise the text is parsed, so "1001" gives 1001L and a non-numeric
        // value throws NumberFormatException.
        return StringUtils.isBlank(billTypeId) ? null : Long.valueOf(billTypeId.toString());
    }

    public String getExtend() {
        Object extend = customParams.get("extend");
        return extend == null ? "" : extend.toString();
    }

    @Override
    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    /** A new data entity of the parameter form with its default values. */
    @Override
    public Object createNewData() {
        // The defaults come from the form's runtime metadata, which each call reads again, and
        // each call returns a new entity.
        DynamicObject data = (DynamicObject) entityType.createInstance();
        ParameterUtils.createDefaultEntity(entityType, data);
        return data;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
        dataChanged = true;
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        // Searches the entry properties in declaration order and writes to the first one whose row
        // type has the field; rowIndex must address an existing row of that entry.
        for (IDataEntityProperty p : entityType.getProperties()) {
            if (((DynamicProperty) p).isEntry() && ((DynamicProperty) p).getItemType().getProperty(name) != null) {
                getEntryEntity(p.getName()).get(rowIndex).set(name, value);
                dataChanged = true;
                return;
            }
        }
        throw new IllegalArgumentException("no entry field " + name + " on " + entityType.getName());
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicProperty entry = entityType.getProperty(entryKey);
        // entryKey must name an entry property, or getItemType is called on null; a bare row of
        // the entry's item type is appended at the end.
        getEntryEntity(entryKey).add(new DynamicObject(entry.getItemType()));
        // This is the index of the row just added: an entry that had two rows returns 2.
        return getEntryEntity(entryKey).size() - 1;
    }

    @Override
    public String getChangeDesc() {
        // Only a flag is kept, so the text is "changed" or empty and never says which fields
        // changed.
        return dataChanged ? "changed" : "";
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}
