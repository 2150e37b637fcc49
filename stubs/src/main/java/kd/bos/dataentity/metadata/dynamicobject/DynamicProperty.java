// Stand-in for the platform's DynamicProperty: one field of an entity, typed by the metadata file.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicProperty implements ISimpleProperty {
    private String name;
    private final String alias;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType itemType;

    /**
     * kind is one of text, multilang, int, long, decimal, boolean, date, datetime, ref (refEntity names the
     * entity) or entry (itemType is the row type); on a form, localevalue is a multi-language text kept as the
     * OrmLocaleValue a form's model gives.
     */
    public DynamicProperty(String name, String alias, String kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.alias = alias;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    private DynamicObjectType parent;

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    public Object defaultValue() {
        switch (kind) {
            case "text":
            case "multilang":
                return "";
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** The value as the property's kind keeps it, from what a caller or a column gave. */
    public Object convert(Object v) {
        if (v == null || isRef() || isEntry()) {
            return v;
        }
        String s = v.toString();
        switch (kind) {
            case "text":
            case "multilang":
                return s;
            case "int":
                return v instanceof Number ? ((Number) v).intValue() : s.trim().isEmpty() ? 0 : Integer.valueOf(s.trim());
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : s.trim().isEmpty() ? 0L : Long.valueOf(s.trim());
            case "decimal":
                return v instanceof BigDecimal ? v : s.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(s.trim());
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(s) || "true".equalsIgnoreCase(s);
            case "date":
            case "datetime":
                return v instanceof java.util.Date ? new java.util.Date(((java.util.Date) v).getTime()) : date(s.trim());
            case "localevalue":
                return v instanceof kd.bos.dataentity.entity.OrmLocaleValue ? v : new kd.bos.dataentity.entity.OrmLocaleValue(s);
            default:
                return v;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    /** A date typed as text: "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; empty text is no date. */
    private static java.util.Date date(String text) {
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new java.text.SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** The Java type of the values a field of this kind holds. */
    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case "int":
                return Integer.class;
            case "long":
                return Long.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
            case "datetime":
                return java.util.Date.class;
            case "text":
            case "multilang":
                return String.class;
            default:
                return Object.class;
        }
    }

    @Override
    public int getDbType() {
        switch (kind) {
            case "int":
                return java.sql.Types.INTEGER;
            case "long":
                return java.sql.Types.BIGINT;
            case "decimal":
                return java.sql.Types.DECIMAL;
            case "boolean":
                return java.sql.Types.CHAR;
            case "date":
            case "datetime":
                return java.sql.Types.TIMESTAMP;
            default:
                return java.sql.Types.VARCHAR;
        }
    }
}
