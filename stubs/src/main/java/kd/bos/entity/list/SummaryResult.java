// Stand-in for the platform's SummaryResult: the total of a list column.
package kd.bos.entity.list;

import java.math.BigDecimal;

public class SummaryResult {
    private final String fieldKey;
    private BigDecimal value;
    private final int summaryType;

    public SummaryResult(String fieldKey, BigDecimal value, int summaryType) {
        this.fieldKey = fieldKey;
        this.value = value;
        this.summaryType = summaryType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void add(BigDecimal amount) {
        value = value.add(amount);
    }
}
