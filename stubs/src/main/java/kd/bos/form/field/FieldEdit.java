// Stand-in for the platform's FieldEdit: the control that edits a field of the form's model.
package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public IDataModel getModel() {
        return view.getModel();
    }
}
