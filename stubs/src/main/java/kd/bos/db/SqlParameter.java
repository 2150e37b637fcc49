// Stand-in for the platform's kd.bos.db.SqlParameter: the same as kd.bos.dataentity.SqlParameter, which it extends.
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {
    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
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
