// Stand-in for the platform's list view as a form's plug-ins see it (kd.bos.standin.ListView is the list itself).
package kd.bos.mvc.list;

import kd.bos.form.IFormView;

public interface ListView extends IFormView {
    /** Reads the rows again. */
    void refresh();
}
