// Stand-in for the platform's kd.bos.util.CollectionUtils: hands on to the ORM's.
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return kd.bos.orm.util.CollectionUtils.isEmpty(collection);
    }
}
