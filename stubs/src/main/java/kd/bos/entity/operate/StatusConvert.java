// Stand-in for the platform's StatusConvert: a list operation that changes the status of the selected rows.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class StatusConvert extends FormOperate {
    private final ListSelectedRowCollection listSelectedData;

    public StatusConvert(String operateKey, ListSelectedRowCollection listSelectedData) {
        super(operateKey);
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
