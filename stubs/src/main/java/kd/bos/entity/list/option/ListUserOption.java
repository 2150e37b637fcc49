// Stand-in for the platform's ListUserOption: what the user chose for a list; the stand-in's user merges no rows.
package kd.bos.entity.list.option;

public class ListUserOption {
    public boolean isMergeRow() {
        return false;
    }
}
