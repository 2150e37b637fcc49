// Stand-in for the platform's AbstractGrid: a control that shows rows.
package kd.bos.form.control;

public class AbstractGrid extends Control {
    private final java.util.List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new java.util.ArrayList<>();

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }
}
