// Stand-in for the platform's SumQuery: the totals of the summed columns over all rows a list query finds.
package kd.bos.list.query.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.standin.Store;

public class SumQuery {
    public static List<SummaryResult> getSummaryResults(QueryBuilder qb) {
        List<SummaryResult> results = new ArrayList<>();
        List<DynamicObject> rows = Store.load(qb.getEntityName(), qb.getFilters());
        for (ListField field : qb.getSumFields()) {
            SummaryResult result = new SummaryResult(field.getListFieldKey().replace('.', '_'), BigDecimal.ZERO, field.getSummary());
            for (DynamicObject row : rows) {
                Object value = row.get(field.getFieldName());
                if (value instanceof Number) {
                    result.add(new BigDecimal(value.toString()));
                }
            }
            results.add(result);
        }
        return results;
    }
}
