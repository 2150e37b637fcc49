// Stand-in for the platform's UserServiceHelper: a user's information from bos_user.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class UserServiceHelper {
    /** id, number, name and username of the user; empty when there is no such user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject user = Store.loadSingle("bos_user", userId);
        if (user != null) {
            for (String field : new String[] {"id", "number", "name", "username"}) {
                info.put(field, user.get(field));
            }
        }
        return info;
    }
}
