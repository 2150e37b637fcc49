// Replaces the BES MQ client's CollectionUtils, which is not on Maven Central: only isEmpty, handed on to the ORM's.
package com.bes.mq.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return kd.bos.orm.util.CollectionUtils.isEmpty(collection);
    }
}
