// Stand-in for the platform's kd.bos.db.SqlParameter: the same as kd.bos.dataentity.SqlParameter, which it extends.
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {
    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
