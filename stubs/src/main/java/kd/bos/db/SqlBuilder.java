// Stand-in for the platform's SqlBuilder: raw SQL put together with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** column IN (?, ...), one parameter a value. */
    public SqlBuilder appendIn(String column, Object[] values) {
        sql.append(column).append(" IN (").append(String.join(", ", Collections.nCopies(values.length, "?"))).append(')');
        params.addAll(Arrays.asList(values));
        return this;
    }

    public SqlBuilder appendIn(String column, List<?> values) {
        return appendIn(column, values.toArray());
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
