/*
 * Copies one early-warn object between its EarlyWarnMetadata and the designer's edit fields.
 * setEditNode fills the fields from a tree node's deserialized metadata, and updateMeta writes
 * them back into a given metadata object. Each of the five plug-in lists is kept in a text field
 * as JSON and is paired by index between PLUGINS and the element's lists, so both sides must keep
 * the same order.
 */
package kd.bos.designer.earlywarn.warn.widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.earlywarn.kit.StringKit;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.earlywarn.warn.EWPlugin;
import kd.bos.entity.earlywarn.warn.EarlyWarnElement;
import kd.bos.form.IFormView;
import kd.bos.metadata.earlywarn.warn.EarlyWarnMetadata;

/**
 * The designer's edit fields: number, name, data source, condition form and the five plug-in lists (as JSON) of
 * the node being edited.
 */
public class EarlyWarnDesignerEditHolder {
    /**
     * Index i names the field of the i-th list built in setEditNode and the one read into each
     * setter in updateMeta; adding or reordering a list means changing all three places together.
     */
    private static final List<String> PLUGINS = Arrays.asList("plugin_get_data", "plugin_write_out",
            "plugin_message_compiler", "plugin_message_handler", "plugin_custom_receiver");
    private final IDataModel model;
    private final IFormView view;

    public EarlyWarnDesignerEditHolder(IDataModel model, IFormView view) {
        this.model = model;
        this.view = view;
    }

    /** Shows a node's object in the fields. */
    public void setEditNode(WarnTreeDataNode node) {
        EarlyWarnMetadata meta = node.deserialize();
        EarlyWarnElement element = meta.getWarnElement();
        DynamicObject data = model.getDataEntity();
        data.set("number", meta.getNumber());
        // A null name still yields an OrmLocaleValue, built from null, rather than a null field.
        data.set("name", new OrmLocaleValue(meta.getName() == null ? null : meta.getName().getLocaleValue()));
        data.set("data_source", element.getDataSourceId());
        data.set("condition_form", element.getConditionFormId());
        List<List<EWPlugin>> plugins = Arrays.asList(element.getDataSources(), element.getWriteOuts(),
                element.getMessageCompilers(), element.getMessageHandlers(), element.getCustomReceivers());
        for (int i = 0; i < PLUGINS.size(); i++) {
            data.set(PLUGINS.get(i), SerializationUtils.toJsonString(plugins.get(i)));
        }
    }

    public String getNumber() {
        return (String) model.getValue("number");
    }

    public OrmLocaleValue getName() {
        return (OrmLocaleValue) model.getValue("name");
    }

    /** Copies the fields into an object, and gives it. */
    public EarlyWarnMetadata updateMeta(EarlyWarnMetadata meta) {
        EarlyWarnElement element = meta.getWarnElement();
        meta.setNumber(getNumber());
        // A cleared name is stored as a LocaleString of an empty string, not as null.
        meta.setName(new LocaleString(getName() == null ? "" : getName().toString()));
        // Ids are trimmed, and a blank or whitespace-only field is saved as null.
        element.setDataSourceId(blankToNull(model.getValue("data_source")));
        element.setConditionFormId(blankToNull(model.getValue("condition_form")));
        element.setDataSources(plugins(PLUGINS.get(0)));
        element.setWriteOuts(plugins(PLUGINS.get(1)));
        element.setMessageCompilers(plugins(PLUGINS.get(2)));
        element.setMessageHandlers(plugins(PLUGINS.get(3)));
        element.setCustomReceivers(plugins(PLUGINS.get(4)));
        return meta;
    }

    /**
     * Blank field text gives a new empty list, so the element is given a list even for a plug-in
     * field that was never filled.
     */
    private List<EWPlugin> plugins(String field) {
        String json = StringKit.toSafeString(model.getValue(field));
        return StringKit.isBlank(json) ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(json, EWPlugin.class);
    }

    private static String blankToNull(Object value) {
        String text = StringKit.toSafeString(value).trim();
        return text.isEmpty() ? null : text;
    }
}
