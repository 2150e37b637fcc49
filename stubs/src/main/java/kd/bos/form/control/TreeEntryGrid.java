// Stand-in for the platform's TreeEntryGrid: an entry grid whose rows form a tree.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse = true;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }
}
