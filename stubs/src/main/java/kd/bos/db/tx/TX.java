// Stand-in for the platform's TX: transactions on the stand-in database, one connection per transaction.
package kd.bos.db.tx;

import kd.bos.standin.Database;

public class TX {
    /** Joins the transaction running on this thread, or starts one. */
    public static TXHandle beginRequired() {
        return new TXHandle(Database.begin(false));
    }

    public static TXHandle required() {
        return beginRequired();
    }

    public static TXHandle requiresNew() {
        return new TXHandle(Database.begin(true));
    }

    /** A new transaction; the stand-in does not use the name. */
    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    /** Work outside the transaction running on this thread: on a connection of its own, committed when closed. */
    public static TXHandle notSupported() {
        return requiresNew();
    }
}
