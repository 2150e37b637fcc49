// Stand-in for the platform's ComboEdit: a combo box; the choices it is given are shown.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.Screen;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        List<String> shown = new ArrayList<>();
        for (ComboItem item : items) {
            shown.add(item.getCaption() + " (" + item.getValue() + ")");
        }
        Screen.show("combo " + key + ": " + String.join(", ", shown));
    }
}
