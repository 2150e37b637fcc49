// Stand-in for the platform's ShowFormHelper: the parameter that opens an entity's list to pick rows from.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /**
     * isMultiSelect is ignored in this stub; the platform's helper sets the list's multi-select
     * from it.
     */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
