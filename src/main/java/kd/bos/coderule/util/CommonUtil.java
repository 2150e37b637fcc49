package kd.bos.coderule.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonUtil {
    /** The property's value, or "" when the object or the value is missing. */
    public static Object getDynamicObjProperties(DynamicObject dynamicObject, String property) {
        // A missing object or value gives "" rather than null, so string use never prints null.
        Object value = dynamicObject == null ? null : dynamicObject.get(property);
        return value == null ? "" : value;
    }

    /** A stored sort item, its segment values joined by "_split_", as display text: the values joined by ",". */
    public static String convertSortItem(String sortItemValue) {
        List<String> values = new ArrayList<>();
        // Empty parts are dropped. For example, "a_split__split_b" gives "a,b", and null gives "".
        for (String value : (sortItemValue == null ? "" : sortItemValue).split("_split_")) {
            if (!value.isEmpty()) {
                values.add(value);
            }
        }
        return String.join(",", values);
    }
}
