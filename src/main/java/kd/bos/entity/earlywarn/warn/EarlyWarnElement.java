/*
 * Holds the settings of an early-warn object as JSON-bound properties and turns its plug-in lists
 * into working plug-in instances. Each list holds EWPlugin entries; getMessageCompiler,
 * getMessageHandler and getSelectedCustomReceiver pick an enabled entry through enabled and then
 * build it by reflection through create. The chosen class is loaded by name and built with its
 * no-argument constructor on every call, so each call returns a new instance. dataSources and
 * writeOuts are only stored and returned here.
 */
package kd.bos.entity.earlywarn.warn;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnCustomReceiver;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageCompiler;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageHandler;
import kd.bos.exception.KDBizException;

/**
 * 预警对象: what a warn schedule watches - a data source (an entity), an optional condition form, and the plug-ins
 * that read the data, write it out, compile and handle the messages and find custom receivers.
 */
public class EarlyWarnElement {
    private String id;
    private String number;
    /**
     * Starts as an empty LocaleString, so it is not null unless setName passes null.
     */
    private LocaleString name = new LocaleString("");
    private String dataSourceId;
    /**
     * A new object reads from a bill until another type is set.
     */
    private EarlyWarnDataSourceType dataSourceType = EarlyWarnDataSourceType.BILL;
    private String conditionFormId;
    /**
     * Each plug-in list starts empty; getters return the stored list itself, so adding to it
     * changes this object, and setters replace it with the caller's list.
     */
    private List<EWPlugin> dataSources = new ArrayList<>();
    private List<EWPlugin> writeOuts = new ArrayList<>();
    private List<EWPlugin> messageCompilers = new ArrayList<>();
    private List<EWPlugin> messageHandlers = new ArrayList<>();
    private List<EWPlugin> customReceivers = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * The JSON key stays dataSourceType although the Java property is named dataSourceTypeObj, so
     * stored JSON binds to the enum field.
     */
    @JSONField(name = "dataSourceType")
    public EarlyWarnDataSourceType getDataSourceTypeObj() {
        return dataSourceType;
    }

    @JSONField(name = "dataSourceType")
    public void setDataSourceTypeObj(EarlyWarnDataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public String getConditionFormId() {
        return conditionFormId;
    }

    public void setConditionFormId(String conditionFormId) {
        this.conditionFormId = conditionFormId;
    }

    public List<EWPlugin> getDataSources() {
        return dataSources;
    }

    public void setDataSources(List<EWPlugin> dataSources) {
        this.dataSources = dataSources;
    }

    public List<EWPlugin> getWriteOuts() {
        return writeOuts;
    }

    public void setWriteOuts(List<EWPlugin> writeOuts) {
        this.writeOuts = writeOuts;
    }

    public List<EWPlugin> getMessageCompilers() {
        return messageCompilers;
    }

    public void setMessageCompilers(List<EWPlugin> messageCompilers) {
        this.messageCompilers = messageCompilers;
    }

    public List<EWPlugin> getMessageHandlers() {
        return messageHandlers;
    }

    public void setMessageHandlers(List<EWPlugin> messageHandlers) {
        this.messageHandlers = messageHandlers;
    }

    public List<EWPlugin> getCustomReceivers() {
        return customReceivers;
    }

    public void setCustomReceivers(List<EWPlugin> customReceivers) {
        this.customReceivers = customReceivers;
    }

    /** The enabled message compiler plug-in, or null when none is enabled. */
    @JSONField(serialize = false)
    public IEarlyWarnMessageCompiler getMessageCompiler() {
        // Passing null as the class name lets any class match, so the first enabled compiler in
        // list order wins and any later enabled ones are not used.
        return create(enabled(messageCompilers, null), IEarlyWarnMessageCompiler.class);
    }

    /** The enabled message handler plug-in, or null when none is enabled. */
    @JSONField(serialize = false)
    public IEarlyWarnMessageHandler getMessageHandler() {
        return create(enabled(messageHandlers, null), IEarlyWarnMessageHandler.class);
    }

    /** The enabled custom receiver plug-in of this class, or null when the object has none such. */
    public IEarlyWarnCustomReceiver getSelectedCustomReceiver(String pluginName) {
        // The class name must equal the entry's class name exactly; a matching entry that is
        // disabled gives null.
        return create(enabled(customReceivers, pluginName), IEarlyWarnCustomReceiver.class);
    }

    /**
     * Scans in list order and returns the first entry that is enabled and, unless className is
     * null, has that class name. Example: entries A (disabled), B and C (both enabled); null gives
     * B, "C" gives C, "A" gives null.
     */
    private static EWPlugin enabled(List<EWPlugin> plugins, String className) {
        for (EWPlugin plugin : plugins) {
            if (plugin.isEnabled() && (className == null || className.equals(plugin.getClassName()))) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * A null entry gives null rather than an error, so callers must handle a missing plug-in.
     */
    private static <T> T create(EWPlugin plugin, Class<T> type) {
        if (plugin == null) {
            return null;
        }
        try {
            // Loads the class, builds it with its declared no-argument constructor and casts it; a
            // class that does not implement the requested type fails at the cast.
            return type.cast(Class.forName(plugin.getClassName()).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            // Turns a missing class, a constructor that cannot be called, or a wrong type into a
            // business exception naming the class, with the cause's text as the second argument.
            throw new KDBizException(String.format(ResManager.loadKDString("预警对象插件%1$s无法创建：%2$s", "EarlyWarnElement_0",
                    "bos-earlywarn"), plugin.getClassName(), e));
        }
    }
}
