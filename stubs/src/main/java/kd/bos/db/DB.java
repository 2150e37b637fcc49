// Stand-in for the platform's DB: raw SQL on the stand-in H2 database, with the KSQL forms rewritten.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import kd.bos.algo.DataSet;
import kd.bos.standin.Database;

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
}
