// Stand-in for the platform's ORM: keeps entity rows in the table each entity's metadata names, one column a field.
package kd.bos.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private Store() {
    }

    public static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null || type.getAlias() == null) {
            throw new IllegalArgumentException("no entity metadata with a table for " + entity);
        }
        return type;
    }

    static void createTables(Statement st, DynamicObjectType type) throws SQLException {
        boolean entry = !(type instanceof MainEntityType);
        String pk = entry ? "FENTRYID BIGINT" : "FID " + sqlType(type.getPrimaryKey());
        st.execute("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + pk + " PRIMARY KEY)");
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isEntry()) {
                createTables(st, p.getItemType());
                st.execute("ALTER TABLE " + p.getItemType().getAlias() + " ADD COLUMN IF NOT EXISTS FID "
                        + sqlType(type.getPrimaryKey()));
            } else if (!p.getAlias().equalsIgnoreCase(entry ? "FENTRYID" : "FID")) {
                st.execute("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + sqlType(p));
            }
        }
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getKind()) {
            case "int":
                return "INT";
            case "long":
                return "BIGINT";
            case "decimal":
                return "DECIMAL(23,10)";
            case "boolean":
                return "CHAR(1)";
            case "date":
            case "datetime":
                return "TIMESTAMP";
            case "ref":
                MainEntityType ref = EntityMetadataCache.getDataEntityType(p.getRefEntity());
                return ref != null && "long".equals(ref.getPrimaryKey().getKind()) ? "BIGINT" : "VARCHAR(100)";
            default:
                return p.getName().equals("id") ? "VARCHAR(100)" : "VARCHAR";
        }
    }

    public static DynamicObject loadSingle(String entity, Object pk) {
        List<DynamicObject> rows = select(type(entity), " WHERE FID = ? ORDER BY FID", new Object[] {pk});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** All rows of the entity that pass every filter, in the order they were saved. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : select(type(entity), " ORDER BY FID", null)) {
            if (matches(row, filters)) {
                result.add(row);
            }
        }
        return result;
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The rows (and their entry rows) that the condition, ending with ORDER BY FID, selects by the parent's FID. */
    private static List<DynamicObject> select(MainEntityType type, String where, Object[] params) {
        return Database.with(con -> {
            List<DynamicObject> result = new ArrayList<>();
            Map<String, DynamicObject> byPk = new LinkedHashMap<>();
            for (Map<String, Object> r : rows(con, "SELECT * FROM " + type.getAlias() + where, params)) {
                DynamicObject obj = fromRow(type, r);
                result.add(obj);
                byPk.put(String.valueOf(obj.getPkValue()), obj);
            }
            for (IDataEntityProperty ip : type.getProperties()) {
                DynamicProperty p = (DynamicProperty) ip;
                if (p.isEntry() && !byPk.isEmpty()) {
                    String sql = "SELECT * FROM " + p.getItemType().getAlias() + where + ", FSEQ";
                    for (Map<String, Object> r : rows(con, sql, params)) {
                        DynamicObject parent = byPk.get(String.valueOf(r.get("FID")));
                        if (parent != null) {
                            parent.getDynamicObjectCollection(p.getName()).add(fromRow(p.getItemType(), r));
                        }
                    }
                }
            }
            return result;
        });
    }

    private static List<Map<String, Object>> rows(Connection con, String sql, Object[] params) throws SQLException {
        try (PreparedStatement ps = Database.prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
            List<String> labels = new ArrayList<>();
            List<Map<String, Object>> result = new ArrayList<>();
            for (Object[] values : Database.read(rs, labels)) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 0; i < values.length; i++) {
                    row.put(labels.get(i).toUpperCase(), values[i]);
                }
                result.add(row);
            }
            return result;
        }
    }

    private static DynamicObject fromRow(DynamicObjectType type, Map<String, Object> r) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            String column = p.getAlias().toUpperCase();
            if (!p.isEntry() && r.containsKey(column)) {
                Object v = r.get(column);
                obj.set(p.getName(), v == null ? p.defaultValue() : v);
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    public static void save(DynamicObject[] objs) {
        Database.with(con -> {
            for (DynamicObject obj : objs) {
                MainEntityType type = type(obj.getDataEntityType().getName());
                if (isEmpty(obj.getPkValue())) {
                    long id = Database.nextId();
                    obj.set("id", "long".equals(type.getPrimaryKey().getKind()) ? (Object) id : String.valueOf(id));
                }
                boolean exists = obj.getDataEntityState().getFromDatabase()
                        || !rows(con, "SELECT FID FROM " + type.getAlias() + " WHERE FID = ?", new Object[] {obj.getPkValue()}).isEmpty();
                write(con, type, obj, exists, "FID", null);
                for (IDataEntityProperty ip : type.getProperties()) {
                    DynamicProperty p = (DynamicProperty) ip;
                    if (p.isEntry()) {
                        String table = p.getItemType().getAlias();
                        execute(con, "DELETE FROM " + table + " WHERE FID = ?", obj.getPkValue());
                        int seq = 0;
                        for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                            seq++;
                            if (isEmpty(row.getPkValue())) {
                                row.set("id", Database.nextId());
                            }
                            if (row.getLong("seq") == 0) {
                                row.set("seq", seq);
                            }
                            write(con, p.getItemType(), row, false, "FENTRYID", obj.getPkValue());
                        }
                    }
                }
                obj.getDataEntityState().setFromDatabase(true);
            }
            return null;
        });
    }

    private static void write(Connection con, DynamicObjectType type, DynamicObject obj, boolean update, String pkColumn,
            Object parentPk) throws SQLException {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!p.isEntry() && !p.getAlias().equalsIgnoreCase(pkColumn)) {
                columns.add(p.getAlias());
                values.add(column(p, obj.getRaw(p.getName())));
            }
        }
        if (parentPk != null) {
            columns.add("FID");
            values.add(parentPk);
        }
        StringBuilder sql = new StringBuilder();
        if (update) {
            sql.append("UPDATE ").append(type.getAlias()).append(" SET ");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
            }
            sql.append(" WHERE ").append(pkColumn).append(" = ?");
        } else {
            columns.add(0, pkColumn);
            sql.append("INSERT INTO ").append(type.getAlias()).append(" (").append(String.join(", ", columns))
                    .append(") VALUES (").append(String.join(", ", java.util.Collections.nCopies(columns.size(), "?"))).append(")");
            values.add(0, obj.getPkValue());
        }
        if (update) {
            values.add(obj.getPkValue());
        }
        execute(con, sql.toString(), values.toArray());
    }

    /** A field's value as its column keeps it; an empty reference to an entity of long keys is kept as 0, as the platform does. */
    private static Object column(DynamicProperty p, Object v) {
        if (p.isRef()) {
            return !isEmpty(v) ? v : "BIGINT".equals(sqlType(p)) ? (Object) 0L : null;
        }
        if (v == null) {
            return null;
        }
        switch (p.getKind()) {
            case "boolean":
                return Boolean.TRUE.equals(p.convert(v)) ? "1" : "0";
            default:
                return p.convert(v);
        }
    }

    private static void execute(Connection con, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = Database.prepare(con, sql, params)) {
            ps.executeUpdate();
        }
    }

    public static int delete(String entity, Object[] pks) {
        MainEntityType type = type(entity);
        return Database.with(con -> {
            int n = 0;
            for (Object pk : pks) {
                for (IDataEntityProperty ip : type.getProperties()) {
                    if (((DynamicProperty) ip).isEntry()) {
                        execute(con, "DELETE FROM " + ((DynamicProperty) ip).getItemType().getAlias() + " WHERE FID = ?", pk);
                    }
                }
                try (PreparedStatement ps = Database.prepare(con, "DELETE FROM " + type.getAlias() + " WHERE FID = ?", new Object[] {pk})) {
                    n += ps.executeUpdate();
                }
            }
            return n;
        });
    }

    public static boolean isEmpty(Object pk) {
        return pk == null || "".equals(pk.toString().trim()) || (pk instanceof Number && ((Number) pk).longValue() == 0);
    }

    /** Sorts rows by an order expression, "field [asc|desc], ..." (a dotted field follows references); nulls first. */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        java.util.Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            java.util.Comparator<DynamicObject> by = (a, b) -> compare(a.get(words[0]), b.get(words[0]));
            by = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? by.reversed() : by;
            order = order == null ? by : order.thenComparing(by);
        }
        rows.sort(order);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a instanceof Comparable ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }
}
