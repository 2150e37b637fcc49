// Stand-in for the platform's DefaultDynamicFormOperate: an operation a form's metadata names by its class; the view
// it runs on hands itself and its entity over before invokeOperation.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class DefaultDynamicFormOperate extends FormOperate {
    private IFormView view;
    private String entityId;

    public DefaultDynamicFormOperate() {
        super(null);
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The operation's work; the default does nothing. */
    public OperationResult invokeOperation() {
        return null;
    }
}
