// Stand-in for the platform's TimeRangeField: a time range kept in a start and an end field (a metadata field of type
// "timerange" names them).
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class TimeRangeField extends Field<TimeRangeField> {
    private final String startDateFieldKey;
    private final String endDateFieldKey;

    public TimeRangeField(String key, String id, LocaleString name, String startDateFieldKey, String endDateFieldKey) {
        super(key, id, name, null);
        this.startDateFieldKey = startDateFieldKey;
        this.endDateFieldKey = endDateFieldKey;
    }

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }
}
