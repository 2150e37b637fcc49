// Stand-in for the platform's list view as its plug-ins see it; the stand-in's list (kd.bos.standin.ListView) is one.
package kd.bos.mvc.list;

public interface ListView {
    /** Reads the list's rows again. */
    void refresh();
}
