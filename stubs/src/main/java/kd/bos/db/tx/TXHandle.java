// Stand-in for the platform's TXHandle: closing it commits the transaction it started, or rolls it back.
package kd.bos.db.tx;

import kd.bos.standin.Database;

public class TXHandle implements AutoCloseable {
    private final boolean owner;
    private boolean rollback;

    TXHandle(boolean owner) {
        this.owner = owner;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (owner) {
            Database.end(rollback);
        }
    }
}
