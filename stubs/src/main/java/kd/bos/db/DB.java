// Stand-in for the platform's DB: raw SQL on the stand-in H2 database, with the KSQL forms rewritten.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import kd.bos.algo.DataSet;
import kd.bos.standin.Database;
import java.util.List;

public class DB {
    public static int update(DBRoute route, String sql, Object[] params) {
        return Database.with(con -> {
            try (PreparedStatement ps = Database.prepare(con, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Database.with(con -> {
            try (PreparedStatement ps = Database.prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
                return new DataSet(Database.read(rs, new ArrayList<>()));
            }
        });
    }

    public static int update(DBRoute route, String sql, SqlParameter[] params) {
        return update(route, sql, SqlParameter.values(params));
    }

    public static boolean execute(DBRoute route, String sql, SqlParameter[] params) {
        update(route, sql, SqlParameter.values(params));
        return true;
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /** The parameters are plain values or SqlParameters. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Database.with(con -> {
            try (PreparedStatement ps = Database.prepare(con, sql, values(params)); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return Database.with(con -> {
            try (PreparedStatement ps = Database.prepare(con, sql, values(params))) {
                return ps.execute();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, values(params.get(i)));
        }
        return counts;
    }

    private static Object[] values(Object[] params) {
        if (params == null) {
            return null;
        }
        Object[] values = new Object[params.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = params[i] instanceof kd.bos.dataentity.SqlParameter ? ((kd.bos.dataentity.SqlParameter) params[i]).getValue() : params[i];
        }
        return values;
    }
}
