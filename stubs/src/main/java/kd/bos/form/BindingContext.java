// Stand-in for the platform's BindingContext: a data entity (a row) to bind to a control, with its type and index.
package kd.bos.form;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BindingContext {
    private final Object dataEntity;

    public BindingContext(IDataEntityType type, Object dataEntity, int rowIndex) {
        this.dataEntity = dataEntity;
    }

    public Object getDataEntity() {
        return dataEntity;
    }
}
