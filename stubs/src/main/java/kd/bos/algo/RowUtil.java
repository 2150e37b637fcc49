// Stand-in for the platform's RowUtil. The stand-in's DataSet reads its rows whole, so a row is already kept.
package kd.bos.algo;

public class RowUtil {
    public static Row persist(Row row) {
        return row;
    }

    public static Object[] toArray(Row row) {
        return row.values();
    }
}
