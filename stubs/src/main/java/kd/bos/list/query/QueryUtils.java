// Stand-in for the platform's list QueryUtils: adds a row's values to the totals of the summed columns.
package kd.bos.list.query;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;

public class QueryUtils {
    public QueryUtils(QueryBuilder queryBuilder) {
    }

    public void addRowSummaryResult(Row row, Map<String, Mapper> mappers, Map<String, SummaryResult> results) {
        for (Map.Entry<String, SummaryResult> e : results.entrySet()) {
            Mapper mapper = mappers.get(e.getKey().replace('_', '.').toLowerCase());
            Object value = mapper == null ? null : row.get(mapper.index);
            if (value instanceof Number) {
                e.getValue().add(new BigDecimal(value.toString()));
            }
        }
    }
}
