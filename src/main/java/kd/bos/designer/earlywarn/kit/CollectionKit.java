/*
 * Null-safe emptiness tests for arrays and lists, where null counts the same as no elements;
 * isNotEmpty is the negation for lists.
 */
package kd.bos.designer.earlywarn.kit;

import java.util.List;

public class CollectionKit {
    public static boolean isEmpty(Object[] values) {
        return values == null || values.length == 0;
    }

    public static boolean isEmpty(List<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isNotEmpty(List<?> values) {
        return !isEmpty(values);
    }
}
