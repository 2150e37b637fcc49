/*
 * Moves the message settings of a warn schedule between its WarnMessageConfig and the form's
 * fields. init copies the config into the data entity, assemble writes the fields back into the
 * config, and checkData decides whether they can be saved. The receiver types have no field of
 * their own: they live as JSON in the page cache under one key, and msg_receiver only holds a
 * readable list of their names, rebuilt whenever that cache entry is written. Message types travel
 * as one comma-separated string of real send types and are parsed back into enum values on each
 * read. The group-field combo is filled from the properties of the early-warn object's data
 * source.
 */
package kd.bos.designer.earlywarn.schedule.widget;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.earlywarn.kit.StringKit;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.earlywarn.warnschedule.WarnMessageConfig;
import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageReceiver;
import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageReceiverType;
import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageSendType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The message panel of the warn schedule editor: title, message types (channels, comma-separated), one message a
 * row or one merged message (grouped by a field of the data source), receivers (kept in the page) and contents.
 */
public class WSEditMessageViewHolder {
    private static final String BOS_EARLYWARN = "bos-earlywarn";
    /**
     * Page cache key of the receiver-type JSON; init and setSelectedReceiverTypes write it and
     * getSelectedReceiverTypes reads it, so the receivers outlast a single request without a model
     * field.
     */
    private static final String CACHE_RECEIVERS = "receiver_types";
    private final IFormView view;
    private final IDataModel model;
    private final IPageCache pageCache;

    public WSEditMessageViewHolder(IFormView view, IDataModel model, IPageCache pageCache) {
        this.view = view;
        this.model = model;
        this.pageCache = pageCache;
    }

    /**
     * Fills the fields from the saved config and primes the receiver cache; until this has run,
     * getSelectedReceiverTypes finds no entry, so assemble would store an empty receiver list and
     * checkData would fail.
     */
    public void init(WarnScheduleMetadata meta) {
        WarnMessageConfig config = meta.getWarnSchedule().getMessageConfig();
        DynamicObject data = model.getDataEntity();
        data.set("msg_title", config.getTitle());
        List<String> types = new ArrayList<>();
        for (WarnMessageSendType type : config.getSendTypes()) {
            types.add(type.getRealSendType());
        }
        // For example, two send types whose real send types are a and b become "a,b", which
        // getMessageType splits back in the same order.
        data.set("msg_type", String.join(",", types));
        data.set("msg_merge", config.isMergeSendMessage());
        data.set("msg_group_field", config.getGroupField());
        data.set("msg_single_content", config.getSingleContent());
        data.set("msg_merge_content", config.getMergeContent());
        data.set("msg_quick", config.isQuickProcessing());
        // The cache and the display field are built from the same list; assemble and checkData
        // read the cache, never msg_receiver.
        pageCache.put(CACHE_RECEIVERS, SerializationUtils.toJsonString(config.getReceiverTypes()));
        data.set("msg_receiver", describe(config.getReceiverTypes()));
        // Looks up the data source of the early-warn object the schedule points to; if no row
        // matches, setComboItems gets null and the group combo is left empty.
        DynamicObject earlyWarn = QueryServiceHelper.queryOne("warn_earlywarn", "data_source_id",
                new QFilter[] {new QFilter("id", "=", meta.getWarnSchedule().getEarlyWarnId())});
        setComboItems(earlyWarn == null ? null : earlyWarn.getString("data_source_id"));
    }

    /**
     * Overwrites each message setting of the given config in place; receivers come from the page
     * cache, and a merge flag that is not Boolean TRUE counts as false.
     */
    public void assemble(WarnScheduleMetadata meta) {
        WarnMessageConfig config = meta.getWarnSchedule().getMessageConfig();
        config.setTitle((String) model.getValue("msg_title"));
        config.setSendTypes(getMessageType());
        config.setMergeSendMessage(Boolean.TRUE.equals(model.getValue("msg_merge")));
        config.setGroupField((String) model.getValue("msg_group_field"));
        config.setReceiverTypes(getSelectedReceiverTypes());
        config.setSingleContent(getSingleContent());
        config.setMergeContent(getMergeContent());
        config.setQuickProcessing(isQuickProcessing());
    }

    /** A message needs a type, a receiver and the content of its mode; its title may be left to the run's check. */
    public boolean checkData() {
        // The checks stop at the first gap, so only one tip shows, in the order type, receivers,
        // content. Only the content of the chosen mode is checked: with msg_merge on, an empty
        // single content passes, and with it off, an empty merge content passes.
        String missing = null;
        if (getMessageType().isEmpty()) {
            missing = ResManager.loadKDString("请选择消息类型。", "WSEditMessageViewHolder_0", BOS_EARLYWARN);
        } else if (getSelectedReceiverTypes().isEmpty()) {
            missing = ResManager.loadKDString("请设置消息接收人。", "WSEditMessageViewHolder_1", BOS_EARLYWARN);
        } else if (StringKit.isBlank(Boolean.TRUE.equals(model.getValue("msg_merge")) ? getMergeContent() : getSingleContent())) {
            missing = ResManager.loadKDString("请设置消息内容。", "WSEditMessageViewHolder_2", BOS_EARLYWARN);
        }
        if (missing != null) {
            view.showTipNotification(missing);
        }
        return missing == null;
    }

    /** The message types (channels) chosen. */
    public List<WarnMessageSendType> getMessageType() {
        List<WarnMessageSendType> types = new ArrayList<>();
        // Each comma-separated piece is trimmed and looked up. Pieces for which getByRealSendType
        // returns null are skipped, so one unknown piece does not drop the others, and the
        // string's order is kept.
        for (String number : StringKit.toSafeString(model.getValue("msg_type")).split(",")) {
            WarnMessageSendType type = WarnMessageSendType.getByRealSendType(number.trim());
            if (type != null) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * Inverse of getMessageType; unlike init, it goes through model.setValue, and an empty list
     * writes an empty string.
     */
    public void setMessageType(List<WarnMessageSendType> types) {
        List<String> numbers = new ArrayList<>();
        for (WarnMessageSendType type : types) {
            numbers.add(type.getRealSendType());
        }
        model.setValue("msg_type", String.join(",", numbers));
    }

    /** The fields of the data source a merged message can be grouped by. */
    public void setComboItems(String dataSourceId) {
        List<ComboItem> items = new ArrayList<>();
        // A null id skips the metadata lookup. With no entity type, the combo is given an empty
        // list, which replaces any items it showed before.
        DynamicObjectType type = dataSourceId == null ? null : EntityMetadataCache.getDataEntityType(dataSourceId);
        if (type != null) {
            for (IDataEntityProperty property : type.getProperties()) {
                // The property name serves as both caption and value, so the stored group field is
                // the property name itself.
                items.add(new ComboItem(new LocaleString(property.getName()), property.getName()));
            }
        }
        ComboEdit groupField = view.getControl("msg_group_field");
        groupField.setComboItems(items);
    }

    /** Another early-warn object was chosen: the contents and the grouping, made of its fields, are cleared. */
    public void changeEarlyWarn() {
        // The combo options are not refreshed here; setComboItems must be called with the new data
        // source for the grouping choices to change.
        model.setValue("msg_group_field", "");
        model.setValue("msg_single_content", "");
        model.setValue("msg_merge_content", "");
    }

    public List<WarnMessageReceiverType> getSelectedReceiverTypes() {
        // A missing entry yields a new empty list. Each call parses the JSON again, so changes to
        // the returned list reach the cache only through setSelectedReceiverTypes.
        String json = pageCache.get(CACHE_RECEIVERS);
        return json == null ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(json, WarnMessageReceiverType.class);
    }

    /** Takes the receiver types the receiver dialog returned (as read from its JSON). */
    public void setSelectedReceiverTypes(List<WarnMessageReceiverType> receiverTypes) {
        // The list is serialized and parsed once before it is stored, so the cached JSON and the
        // display text come from the same parsed WarnMessageReceiverType list.
        List<WarnMessageReceiverType> types = SerializationUtils.fromJsonStringToList(
                SerializationUtils.toJsonString(receiverTypes), WarnMessageReceiverType.class);
        pageCache.put(CACHE_RECEIVERS, SerializationUtils.toJsonString(types));
        model.setValue("msg_receiver", describe(types));
    }

    /**
     * Flattens the receivers of all types, in order, into one comma-and-space list and shows a
     * receiver's id where its name is blank. For example, a receiver named Sales and an unnamed
     * one with id 5 give "Sales, 5"; an empty list gives an empty string.
     */
    private static String describe(List<WarnMessageReceiverType> types) {
        List<String> names = new ArrayList<>();
        for (WarnMessageReceiverType type : types) {
            for (WarnMessageReceiver receiver : type.getReceivers()) {
                names.add(StringKit.isBlank(receiver.getName()) ? receiver.getId() : receiver.getName());
            }
        }
        return String.join(", ", names);
    }

    public String getSingleContent() {
        return (String) model.getValue("msg_single_content");
    }

    public void setSingleContent(String content) {
        model.setValue("msg_single_content", content);
    }

    public String getMergeContent() {
        return (String) model.getValue("msg_merge_content");
    }

    public void setMergeContent(String content) {
        model.setValue("msg_merge_content", content);
    }

    public boolean isQuickProcessing() {
        // Only Boolean TRUE counts; null or any other value reads as false.
        return Boolean.TRUE.equals(model.getValue("msg_quick"));
    }

    public void setQuickProcessing(boolean quickProcessing) {
        model.setValue("msg_quick", quickProcessing);
    }
}
