// Stand-in for the platform's ID service: long ids from the stand-in database's sequence.
package kd.bos.id;

import kd.bos.standin.Database;

public class ID {
    public static long genLongId() {
        return Database.nextId();
    }
}
