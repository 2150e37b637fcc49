package kd.bos.entity.earlywarn;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.warn.EarlyWarnElement;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;

/**
 * 预警上下文: one run of a warn schedule - the schedule, its early-warn object and the rows found.
 */
public class EarlyWarnContext {
    /**
     * The collections are held as given, not copied, so changes made through one reader show in
     * every other.
     */
    private final WarnSchedule warnSchedule;
    private final EarlyWarnElement earlyWarn;
    private final DynamicObjectCollection warnDataList;
    private final DynamicObjectCollection plainWarnData;

    public EarlyWarnContext(WarnSchedule warnSchedule, EarlyWarnElement earlyWarn, DynamicObjectCollection warnDataList,
            DynamicObjectCollection plainWarnData) {
        this.warnSchedule = warnSchedule;
        this.earlyWarn = earlyWarn;
        this.warnDataList = warnDataList;
        this.plainWarnData = plainWarnData;
    }

    public WarnSchedule getWarnSchedule() {
        return warnSchedule;
    }

    public EarlyWarnElement getEarlyWarn() {
        return earlyWarn;
    }

    /** The rows of the data source that meet the schedule's condition. */
    public DynamicObjectCollection getWarnDataList() {
        return warnDataList;
    }

    /** The same rows flat, one a matching entry row when the schedule warns by entry. */
    public DynamicObjectCollection getPlainWarnData() {
        return plainWarnData;
    }
}
