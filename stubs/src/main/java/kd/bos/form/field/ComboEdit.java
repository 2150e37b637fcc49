// Stand-in for the platform's ComboEdit: a drop-down field whose items a plug-in sets; the items are shown.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.standin.Screen;

public class ComboEdit extends Control {
    public void setComboItems(List<ComboItem> items) {
        List<String> shown = new ArrayList<>();
        for (ComboItem item : items) {
            shown.add(item.getValue() + " " + item.getCaption());
        }
        Screen.show("combo " + key + ": " + String.join(", ", shown));
    }
}
