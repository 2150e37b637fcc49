// Stand-in for the platform's SingleORM: rows of raw SQL as data entities, one property a column (lower case).
package kd.bos.orm.query.dataentity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.SqlParameter;
import kd.bos.standin.Database;

public class SingleORM {
    /** The rows the query selects, of the given type, or of a type made from the columns when it is null. */
    public static DynamicObjectCollection query(DynamicObjectType type, String sql, SqlParameter[] params) {
        return Database.with(con -> {
            try (PreparedStatement ps = Database.prepare(con, sql, SqlParameter.values(params)); ResultSet rs = ps.executeQuery()) {
                List<String> labels = new ArrayList<>();
                List<Object[]> rows = Database.read(rs, labels);
                DynamicObjectType rowType = type;
                if (rowType == null) {
                    rowType = new DynamicObjectType("query", null);
                    for (String label : labels) {
                        rowType.getProperties().add(new DynamicProperty(label.toLowerCase(), label, "value", null, null));
                    }
                }
                DynamicObjectCollection result = new DynamicObjectCollection();
                for (Object[] row : rows) {
                    DynamicObject obj = new DynamicObject(rowType);
                    for (int i = 0; i < row.length; i++) {
                        if (rowType.getProperty(labels.get(i)) != null) {
                            obj.set(labels.get(i), row[i]);
                        }
                    }
                    result.add(obj);
                }
                return result;
            }
        });
    }
}
