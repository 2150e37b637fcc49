// Stand-in for the platform's ArrayKey: values compared as a whole, to key a map.
package kd.bos.algo.util;

import java.util.Arrays;

public class ArrayKey {
    private final Object[] values;

    public ArrayKey(Object[] values) {
        this.values = values;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArrayKey && Arrays.equals(values, ((ArrayKey) other).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
