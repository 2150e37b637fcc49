// Stand-in for the platform's QueryServiceHelper.
package kd.bos.servicehelper;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class QueryServiceHelper {
    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.load(entityName, filters).isEmpty();
    }
}
