// Stand-in for the platform's AlterTableUtil: a table's columns as the stand-in database reports them, names in lower
// case.
package kd.bos.metadata.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.standin.Database;

public class AlterTableUtil {
    /** The table, or null when there is none. */
    public static DbMetadataTable getTableSchema(String routeKey, String tableName) {
        return Database.with(con -> {
            String sql = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = UPPER(?) ORDER BY ORDINAL_POSITION";
            try (PreparedStatement ps = Database.prepare(con, sql, new Object[] {tableName}); ResultSet rs = ps.executeQuery()) {
                DbMetadataTable table = new DbMetadataTable(tableName);
                while (rs.next()) {
                    table.getColumns().add(new DbMetadataColumn(rs.getString(1).toLowerCase()));
                }
                return table.getColumns().isEmpty() ? null : table;
            }
        });
    }
}
