// Stand-in for the platform's BasedataEdit: a base-data field whose picker (F7) lists the referenced entity.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.Screen;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** A user opens the picker: the listeners hear beforeF7Select, then the picker's list and filters are shown. */
    public ListShowParameter showF7() {
        DynamicProperty property = view.getModel().getDataEntity().getDataEntityType().getProperty(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(property.getRefEntity());
        parameter.setFormId(property.getRefEntity());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, parameter);
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(event);
        }
        Screen.show("f7 " + key + ": list " + parameter.getBillFormId() + " filter "
                + parameter.getListFilterParameter().getQFilters() + " " + parameter.getCustomParams());
        return parameter;
    }
}
