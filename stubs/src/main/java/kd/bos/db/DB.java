// Stand-in for the platform's DB: raw SQL on the stand-in H2 database, with the KSQL forms rewritten.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.standin.Database;
import kd.bos.xdb.QueryTimeout;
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
                List<String> labels = new ArrayList<>();
                List<Object[]> rows = Database.read(rs, labels);
                return new DataSet(new RowMeta(labels.toArray(new String[0]), null), rows);
            }
        });
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, (Object[]) null);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, (Object[]) null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return reported(() -> Database.with(con -> {
            try (PreparedStatement ps = Database.prepare(con, sql, values(params))) {
                return ps.execute();
            }
        }));
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return reported(() -> Database.with(con -> {
            try (PreparedStatement ps = Database.prepare(con, sql, null)) {
                for (Object[] row : paramsList) {
                    Object[] params = values(row);
                    for (int i = 0; i < params.length; i++) {
                        Object p = params[i];
                        ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)
                                ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
                    }
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        }));
    }

    /** An SQL error comes as the cause of the exception, a java.sql.SQLException, as the platform reports it. */
    private static <T> T reported(java.util.function.Supplier<T> work) {
        try {
            return work.get();
        } catch (IllegalStateException e) {
            if (e.getCause() instanceof SQLException) {
                throw new IllegalStateException(e.getMessage(), new SQLException(e.getCause().getMessage(), e.getCause()));
            }
            throw e;
        }
    }

    public static QueryTimeout timeout(int seconds) {
        return new QueryTimeout();
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return !getColumnNames(route, table).isEmpty();
    }

    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> names = new ArrayList<>();
        try (DataSet ds = queryDataSet("DB", route, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS "
                + "WHERE UPPER(TABLE_NAME) = UPPER(?) ORDER BY ORDINAL_POSITION", new Object[] {table})) {
            for (Row row : ds) {
                names.add(row.getString(0));
            }
        }
        return names;
    }

    public static boolean exitsIndex(DBRoute route, String table, String index) {
        for (IndexInfo info : getIndexInfo(route, table)) {
            if (info.getName().equalsIgnoreCase(index)) {
                return true;
            }
        }
        return false;
    }

    /** The indexes of a table, each with its fields in order. */
    public static List<IndexInfo> getIndexInfo(DBRoute route, String table) {
        List<IndexInfo> indexes = new ArrayList<>();
        try (DataSet ds = queryDataSet("DB", route, "SELECT INDEX_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.INDEX_COLUMNS "
                + "WHERE UPPER(TABLE_NAME) = UPPER(?) ORDER BY INDEX_NAME, ORDINAL_POSITION", new Object[] {table})) {
            for (Row row : ds) {
                if (indexes.isEmpty() || !indexes.get(indexes.size() - 1).getName().equals(row.getString(0))) {
                    indexes.add(new IndexInfo(row.getString(0)));
                }
                indexes.get(indexes.size() - 1).getIndexFieldInfo().add(new IndexInfo.IndexFieldInfo(row.getString(1)));
            }
        }
        return indexes;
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
