// Stand-in for the platform's kd.bos.db.SqlParameter: a value for a placeholder of raw SQL (its name and type are
// for the platform's driver; the stand-in's JDBC driver takes the value as it is).
package kd.bos.db;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /** The values in placeholder order. */
    public static Object[] values(SqlParameter[] params) {
        Object[] values = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = params[i].getValue();
        }
        return values;
    }
}
