// Stand-in for the platform's TreeEntryGrid: an entry grid whose rows form a tree; the stand-in shows every row, so
// collapsing changes nothing shown.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public void setCollapse(boolean collapse) {
    }
}
