// Stand-in for the platform's form view: binds a form's plug-ins from its metadata file, calls their lifecycle,
// dispatches what a user does and records what the form shows.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientCallbackListener;
import kd.bos.form.events.BeforeClosedEvent;

public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    private final FormView parent;
    protected final JSONObject meta;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    };
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, ListView> embeddedLists = new HashMap<>();
    private final String pageId;
    private static int pages;
    private final Map<String, Boolean> visible = new TreeMap<>();
    private final Map<String, Boolean> enabled = new TreeMap<>();
    protected FormModel model;
    private ConfirmCallBackListener confirm;
    private Object returnData;
    private boolean closed;

    FormView(FormShowParameter parameter, FormView parent) {
        this(parameter, parent, Metadata.read(parameter.getFormId()));
    }

    FormView(FormShowParameter parameter, FormView parent, JSONObject meta) {
        this.parameter = parameter;
        this.parent = parent;
        this.meta = meta == null ? new JSONObject() : meta;
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : "page" + (++pages);
        if (parent != null && parameter.getParentPageId() == null) {
            parameter.setParentPageId(parent.getPageId());
        }
        parameter.setRootPageId(parent != null ? parent.parameter.getRootPageId() : pageId);
        for (Object className : this.meta.getJSONArray("plugins") == null ? new ArrayList<>() : this.meta.getJSONArray("plugins")) {
            try {
                plugins.add((AbstractFormPlugin) Class.forName((String) className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
    }

    /** The lifecycle in the platform's order, up to the data bound to the form. */
    void open() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber());
        if (type == null) {
            throw new IllegalStateException("no metadata for " + entityNumber());
        }
        customModel = pk == null ? createModel() : null;
        DynamicObject row = pk != null ? Store.loadSingle(type.getName(), pk)
                : customModel != null ? customModel.getDataEntity() : new DynamicObject(type);
        if (row == null) {
            throw new IllegalStateException(type.getName() + " has no row " + pk);
        }
        model = new FormModel(this, row);
        fire(p -> p.setView(this));
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        if (pk != null) {
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
        fire(p -> p.afterBindData(new EventObject(this)));
        for (String key : lists().keySet()) {
            embeddedList(key);
        }
    }

    protected String entityNumber() {
        return parameter.getFormId();
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : plugins) {
            event.accept(plugin);
        }
    }

    public void listenClicks(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            clickListeners.computeIfAbsent(key.toLowerCase(), k -> new ArrayList<>()).add(plugin);
        }
    }

    void propertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    /** A user clicks a button (its listeners hear click) or a toolbar item (then its operation runs). */
    public void click(String key) {
        JSONObject items = meta.getJSONObject("items");
        if (items != null && items.containsKey(key)) {
            String operationKey = items.getString(key);
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, key);
            fire(p -> p.beforeItemClick(before));
            if (before.isCancel()) {
                return;
            }
            fire(p -> p.itemClick(new ItemClickEvent(itemSource(), key)));
            if (operationKey != null && !operationKey.isEmpty()) {
                invokeOperation(operationKey);
            }
            return;
        }
        Control control = getControl(key);
        if (control == null) {
            throw new IllegalArgumentException(parameter.getFormId() + " has no control " + key);
        }
        for (AbstractFormPlugin plugin : clickListeners.getOrDefault(key.toLowerCase(), new ArrayList<>())) {
            plugin.click(new EventObject(control));
        }
    }

    /** The control of a key, of the class the form's metadata names; null when the form has no such control. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        JSONObject declared = meta.getJSONObject("controls");
        if (declared == null || !declared.containsKey(key)) {
            return null;
        }
        return (T) controls.computeIfAbsent(key.toLowerCase(), k -> {
            try {
                Control control = (Control) controlClass(declared.getString(key)).getDeclaredConstructor().newInstance();
                control.setKey(key);
                control.setView(this);
                return control;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.toString(), e);
            }
        });
    }

    /** The client: a value set in a grid row is shown. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type != IClientViewProxy.class) {
            throw new IllegalArgumentException("the stand-in view has no service " + type.getName());
        }
        return (T) new kd.bos.mvc.form.ClientViewProxy((grid, field, row, value) -> setGridValue(grid.getKey(), field, row, value));
    }

    protected void setGridValue(String grid, String field, int row, Object value) {
        Screen.show("grid " + grid + " row " + row + ": " + field + " = " + value);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    private static Class<?> controlClass(String name) throws ClassNotFoundException {
        for (String pkg : new String[] {"kd.bos.form.control.", "kd.bos.list.", "kd.bos.form.field.", "kd.bos.form.container."}) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                // the next package
            }
        }
        return Control.class;
    }

    /** Runs an operation of the form: beforeDoOperation (may cancel), its work, then afterDoOperation. */
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject operations = meta.getJSONObject("operations");
        String kind = operations == null ? null : operations.getString(operateKey);
        if (kind == null) {
            throw new IllegalArgumentException(parameter.getFormId() + " has no operation " + operateKey);
        }
        FormOperate operate = operate(kind, operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRows());
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            Screen.show("operation " + operateKey + " cancelled");
            return result;
        }
        if (OperationSigning.before(this, operateKey, result, option)) {
            result.setSuccess(execute(kind, result));
            OperationSigning.after(this, result, option);
        }
        Screen.show("operation " + operateKey + (result.isSuccess() ? " done" : " failed"));
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Screen.show("error: " + info.getMessage());
        }
        return result;
    }

    /** The operation the plug-ins are given as its source; a list gives its own for some kinds. */
    protected FormOperate operate(String kind, String operateKey) {
        return new FormOperate(operateKey);
    }

    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The work of an operation kind, its errors added to the result; a list adds its own kinds. */
    protected boolean execute(String kind, OperationResult result) {
        switch (kind) {
            case "save":
                Store.save(new DynamicObject[] {model.getDataEntity()});
                return true;
            case "close":
                close();
                return true;
            case "donothing":
                return true;
            default:
                if (kind.contains(".")) {
                    return runOperate(kind);
                }
                throw new IllegalArgumentException("operation kind " + kind + " is not supported here");
        }
    }

    public void answer(MessageBoxResult result) {
        if (confirm == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        if (listener.getPlugin() == null) {
            fire(p -> {
                if (isA(p, listener.getPluginName())) {
                    p.confirmCallBack(event);
                }
            });
            return;
        }
        listener.getPlugin().confirmCallBack(event);
    }

    String describe() {
        StringBuilder sb = new StringBuilder("form ").append(parameter.getFormId());
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            sb.append(" row ").append(((BillShowParameter) parameter).getPkId());
        }
        if (!parameter.getCustomParams().isEmpty()) {
            sb.append(' ').append(parameter.getCustomParams());
        }
        if (parameter.getStatus() != null) {
            sb.append(' ').append(parameter.getStatus());
        }
        return sb.toString();
    }

    /** What the form shows now: its fields, then the controls hidden or disabled. */
    public List<String> state() {
        List<String> lines = new ArrayList<>();
        lines.add(describe());
        StringBuilder fields = new StringBuilder("fields:");
        for (IDataEntityProperty p : model.getDataEntity().getDataEntityType().getProperties()) {
            if (!((DynamicProperty) p).isEntry()) {
                fields.append(' ').append(p.getName()).append('=').append(display(model.getDataEntity().get(p.getName())));
            }
        }
        lines.add(fields.toString());
        for (IDataEntityProperty p : model.getDataEntity().getDataEntityType().getProperties()) {
            if (((DynamicProperty) p).isEntry()) {
                lines.addAll(entryLines(p.getName()));
            }
        }
        lines.add("hidden: " + keys(visible, false));
        lines.add("disabled: " + keys(enabled, false));
        for (FormView page : embedded.values()) {
            lines.addAll(page.state());
        }
        for (String key : lists().keySet()) {
            lines.addAll(embeddedList(key).state());
        }
        return lines;
    }

    static String display(Object value) {
        if (value instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.getDataEntityType().getProperty("name") != null ? obj.getString("name") : String.valueOf(obj.getPkValue());
        }
        return String.valueOf(value);
    }

    private static String keys(Map<String, Boolean> states, boolean state) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : states.entrySet()) {
            if (e.getValue() == state) {
                keys.add(e.getKey());
            }
        }
        return String.join(", ", keys);
    }

    private void change(Map<String, Boolean> states, Boolean state, String[] keys, String on, String off) {
        List<String> changed = new ArrayList<>();
        for (String key : keys) {
            if (!state.equals(states.put(key, state))) {
                changed.add(key);
            }
        }
        if (!changed.isEmpty()) {
            Screen.show((state ? on : off) + ": " + String.join(", ", changed));
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IDataModel getModel() {
        return customModel != null ? customModel : model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // This stub ignores the detail and message type and prints only the message, whereas the
        // platform's message box also shows the detail and styles itself by the type.
        Screen.show("message: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        Screen.show("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Screen.show("success: " + message);
    }

    @Override
    public void showLoading(LocaleString text) {
        Screen.show("loading: " + text.getLocaleValue());
    }

    @Override
    public void hideLoading() {
        Screen.show("loading hidden");
    }

    @Override
    public void showErrorNotification(String message) {
        Screen.show("error: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        Screen.show("confirm: " + message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // This stub drops the detail, confirm type and button names and shows only the message,
        // whereas the platform's confirm box also shows the detail text and uses the given button
        // captions.
        showConfirm(message, options, listener);
    }

    @Override
    public void showForm(FormShowParameter showParameter) {
        Screen.open(showParameter, this);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        change(this.visible, visible, keys, "shown", "hidden");
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        change(this.enabled, enable, keys, "enabled", "disabled");
    }

    /**
     * The body is empty in this stub, so nothing is sent anywhere, whereas the platform's
     * updateView refreshes the whole form on the client from its data model.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data instanceof JSONObject ? typed((JSONObject) data) : data;
    }

    /** The client takes what another view shows now (a list, its rows). */
    @Override
    public void sendFormAction(IFormView view) {
        Screen.show("client updated: " + ((FormView) view).state().get(0));
    }

    /** Closes the form unless a plug-in cancels in beforeClosed; the plug-in that opened it hears closedCallBack. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        fire(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        Screen.closed(this);
        if (parameter.getCloseCallBack() != null) {
            parameter.getCloseCallBack().getPlugin().closedCallBack(
                    new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnData));
        }
        if (parent instanceof ListView) {
            ((ListView) parent).refresh();
        }
    }

    private JSONObject lists() {
        return meta.getJSONObject("lists") == null ? new JSONObject() : meta.getJSONObject("lists");
    }

    /** The list the form embeds under a control key (its metadata's "lists" give key to entity), open with the form. */
    public ListView embeddedList(String key) {
        ListView list = embeddedLists.get(key.toLowerCase());
        if (list == null) {
            ListShowParameter shown = new ListShowParameter();
            shown.setBillFormId(lists().getString(key));
            list = new ListView(shown, this);
            embeddedLists.put(key.toLowerCase(), list);
            list.open();
        }
        return list;
    }

    /** What a form returns holds its fields' values: the key given for a reference field stands for its row. */
    private JSONObject typed(JSONObject data) {
        JSONObject typed = new JSONObject(new java.util.LinkedHashMap<>(data));
        for (String key : data.keySet()) {
            DynamicProperty p = model.getDataEntityType().getProperty(key);
            if (p != null && p.isRef() && data.get(key) != null) {
                typed.put(key, Store.loadSingle(p.getRefEntity(), data.get(key)));
            }
        }
        return typed;
    }

    /** The source of a toolbar item's click: the form's toolbar, when its metadata has one. */
    private Object itemSource() {
        JSONObject declared = meta.getJSONObject("controls");
        for (String key : declared == null ? new java.util.HashSet<String>() : declared.keySet()) {
            if ("Toolbar".equals(declared.getString(key))) {
                return getControl(key);
            }
        }
        return this;
    }

    /** The rows of an entry, one line a row. */
    private List<String> entryLines(String entryKey) {
        List<String> lines = new ArrayList<>();
        int index = 0;
        for (DynamicObject row : model.getDataEntity().getDynamicObjectCollection(entryKey)) {
            StringBuilder sb = new StringBuilder(entryKey).append(" row ").append(index++).append(':');
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                if (!"id".equals(p.getName()) && !"seq".equals(p.getName()) && !((DynamicProperty) p).isEntry()) {
                    sb.append(' ').append(p.getName()).append('=').append(display(row.get(p.getName())));
                }
            }
            lines.add(sb.toString());
        }
        return lines;
    }

    /** The bills an operation of the form works on: the form's data. */
    DynamicObject[] operationData() {
        return new DynamicObject[] {model.getDataEntity()};
    }

    /** The client is asked to run a method; what it is given is shown. The signing client answers "sign". */
    @Override
    public void executeClientMethodCallback(String methodName, Object args, ClientCallbackListener listener) {
        List<String> operations = new ArrayList<>();
        for (ClientCallback callback : listener.getListCallBack()) {
            operations.add(callback.getOperateKey());
        }
        Screen.show("client " + methodName + ": " + JSON.toJSONString(args, SerializerFeature.MapSortField) + ", then "
                + operations + " with " + new TreeMap<>(listener.getOptionVariables()));
        if ("sign".equals(methodName)) {
            listener.signed(this, SigningClient.sign((Map<?, ?>) ((Map<?, ?>) args).get("signText")));
        }
    }

    private IDataModel customModel;
    /** The pages shown in this form's containers, by page id. */
    final Map<String, FormView> embedded = new java.util.LinkedHashMap<>();

    /** A form whose metadata names a model class gets one, made with (entity, page id, custom params, null). */
    private IDataModel createModel() {
        String modelClass = meta.getString("model");
        if (modelClass == null) {
            return null;
        }
        try {
            return (IDataModel) Class.forName(modelClass).getConstructor(String.class, String.class, Map.class, String.class)
                    .newInstance(entityNumber(), pageId, parameter.getCustomParams(), null);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create model " + modelClass, e);
        }
    }

    /** An operation the metadata names by its class: it runs on this view. */
    private boolean runOperate(String className) {
        try {
            kd.bos.form.operate.DefaultDynamicFormOperate operate = (kd.bos.form.operate.DefaultDynamicFormOperate)
                    Class.forName(className).getDeclaredConstructor().newInstance();
            operate.setView(this);
            operate.setEntityId(entityNumber());
            OperationResult result = operate.invokeOperation();
            return result == null || result.isSuccess();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run operation " + className, e);
        }
    }

    private static boolean isA(AbstractFormPlugin plugin, String className) {
        for (Class<?> c = plugin.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void showMessage(String message) {
        showMessage(message, null, MessageTypes.Default);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    @Override
    public void activate() {
        Screen.activate(this);
    }

    @Override
    public void updateView(String key) {
        Control control = getControl(key);
        if (control instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) control).render(model.getDataEntity().getDynamicObjectCollection(key));
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        // This stub drops the confirm type, whereas the platform picks the box's buttons from it.
        showConfirm(message, options, listener);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        Screen.show("control " + key + ": " + config);
    }

    @Override
    public IFormView getView(String pageId) {
        if (this.pageId.equals(pageId)) {
            return this;
        }
        return embedded.containsKey(pageId) ? embedded.get(pageId) : Screen.find(pageId);
    }
}
