// Stand-in for the platform's QFilter: a condition on an entity's property, evaluated on the loaded rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Store;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

/**
 * In the platform a QFilter becomes a SQL condition that the database evaluates. This stub instead
 * checks the condition in Java, through test(), on rows that are already loaded. Comparisons of
 * strings, numbers, dates and booleans therefore follow order() here, not the database's rules.
 */
public class QFilter {
    private String property;
    private final String cp;
    private Object value;
    /** The filters joined to this one, each with "and" or "or", applied from left to right. */
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", value.contains("%") ? value : "%" + value + "%");
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Stand-in evaluation: whether a row passes this filter and the ones joined to it. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] j : joined) {
            boolean next = ((QFilter) j[1]).test(row);
            result = "and".equals(j[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        for (Object v : values(row, property)) {
            if (compare(v)) {
                return true;
            }
        }
        return false;
    }

    /** The values a path reaches: references are followed, every row of an entry counts; an empty reference is 0. */
    private static List<Object> values(Object node, String path) {
        if (node instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) node) {
                all.addAll(values(row, path));
            }
            return all;
        }
        DynamicObject obj = (DynamicObject) node;
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object v = "id".equalsIgnoreCase(head) ? obj.getPkValue() : obj.get(head);
        if (dot < 0) {
            DynamicProperty p = obj.getDataEntityType().getProperty(head);
            if (v == null && p != null && p.isRef()) {
                v = Store.isEmpty(obj.getRaw(head)) ? (Object) 0L : obj.getRaw(head);
            }
            return Collections.singletonList(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return v == null ? Collections.singletonList(null) : values(v, path.substring(dot + 1));
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case ">":
                return order(v, value) > 0;
            case ">=":
                return order(v, value) >= 0;
            case "<":
                return order(v, value) < 0;
            case "<=":
                return order(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return v != null && matchesLike(v.toString(), String.valueOf(value));
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            default:
                throw new IllegalArgumentException("compare sign " + cp + " is not supported");
        }
    }

    private boolean in(Object v) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object item : items) {
            if (same(v, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return order(a, b) == 0;
    }

    private static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean matchesLike(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ')
                .append(value instanceof Object[] ? Arrays.toString((Object[]) value)
                        : value instanceof Date ? "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) + "'" : value);
        for (Object[] j : joined) {
            sb.append(' ').append(j[0]).append(" (").append(j[1]).append(')');
        }
        return sb.toString();
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    /** A filter from its JSON form: {"property": ..., "cp": ..., "value": ...}. */
    public static QFilter fromSerializedString(String text) {
        JSONObject json = JSONObject.parseObject(text);
        return new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
    }

    public String getCP() {
        return cp;
    }

    /** A copy of this filter, with copies of the filters joined to it when withNests. */
    public QFilter __copy(boolean withNests) {
        QFilter copy = new QFilter(property, cp, value);
        if (withNests) {
            for (Object[] j : joined) {
                copy.joined.add(new Object[] {j[0], ((QFilter) j[1]).__copy(true)});
            }
        }
        return copy;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    /** The filters joined to this one, and when deep those joined to them. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> nests = new ArrayList<>();
        for (Object[] j : joined) {
            nests.add(new QFilterNest((String) j[0], (QFilter) j[1]));
            if (deep) {
                nests.addAll(((QFilter) j[1]).getNests(true));
            }
        }
        return nests;
    }

    /** A copy of this filter and of those joined to it, each passed through the function. */
    public QFilter trans(Function<QFilter, QFilter> function) {
        QFilter copy = function.apply(new QFilter(property, cp, value));
        for (Object[] j : joined) {
            copy.joined.add(new Object[] {j[0], ((QFilter) j[1]).trans(function)});
        }
        return copy;
    }

    /** A filter joined to another, with "and" or "or". */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
