// Stand-in for the platform's DBServiceHelper: ids from the stand-in database's sequence.
package kd.bos.servicehelper;

import kd.bos.standin.Database;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Database.nextId();
    }
}
