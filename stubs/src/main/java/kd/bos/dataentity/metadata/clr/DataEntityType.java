// Stand-in for the platform's DataEntityType of a plain Java entity class: its table from DataEntityTypeAttribute and
// a column for each getter marked SimplePropertyAttribute; saving inserts (with a new key) or updates the row.
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Database;
import kd.bos.standin.Store;

public class DataEntityType implements IDataEntityType {
    private final Class<?> cls;
    private final String table;
    private final List<String> columns = new ArrayList<>();
    private final List<Method> getters = new ArrayList<>();
    private Method pkGetter;
    private String pkColumn;

    public DataEntityType(Class<?> cls) {
        this.cls = cls;
        this.table = cls.getAnnotation(DataEntityTypeAttribute.class).tableName();
        for (Method m : cls.getMethods()) {
            SimplePropertyAttribute column = m.getAnnotation(SimplePropertyAttribute.class);
            if (column == null) {
                continue;
            }
            if (column.isPrimaryKey()) {
                pkGetter = m;
                pkColumn = column.alias();
            } else {
                columns.add(column.alias());
                getters.add(m);
            }
        }
    }

    @Override
    public String getName() {
        return cls.getSimpleName();
    }

    /** The key property, named after its getter, kept in the key column. */
    @Override
    public IDataEntityProperty getPrimaryKey() {
        String name = pkGetter.getName().replaceFirst("^(get|is)", "");
        Class<?> type = pkGetter.getReturnType();
        return new DynamicProperty(name.substring(0, 1).toLowerCase() + name.substring(1), pkColumn,
                type == long.class || type == Long.class ? "long" : "text", null, null);
    }

    /** Inserts the row of an object without a key, after giving it a new one, or updates the row of its key. */
    public void save(Object obj) throws ReflectiveOperationException {
        Object pk = pkGetter.invoke(obj);
        boolean insert = Store.isEmpty(pk);
        if (insert) {
            pk = Database.nextId();
            cls.getMethod("s" + pkGetter.getName().substring(1), pkGetter.getReturnType()).invoke(obj, pk);
        }
        List<Object> values = new ArrayList<>();
        for (Method getter : getters) {
            values.add(getter.invoke(obj));
        }
        values.add(pk);
        String sql = insert
                ? "INSERT INTO " + table + " (" + String.join(", ", columns) + ", " + pkColumn + ") VALUES ("
                        + String.join(", ", Collections.nCopies(columns.size() + 1, "?")) + ")"
                : "UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ? WHERE " + pkColumn + " = ?";
        Database.with(con -> {
            try (PreparedStatement ps = Database.prepare(con, sql, values.toArray())) {
                return ps.executeUpdate();
            }
        });
    }
}
