// Stand-in for the platform's WithEntityEntryDistinctable: a query over entry rows gives each entity once.
package kd.bos.orm.query;

public class WithEntityEntryDistinctable implements Distinctable {
    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
