// Stand-in for the platform's FieldAp: the control that shows a field, by the field's id.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {
    private final String fieldId;

    public FieldAp(String key, LocaleString name, String fieldId) {
        super(key, name);
        this.fieldId = fieldId;
    }

    public String getFieldId() {
        return fieldId;
    }
}
