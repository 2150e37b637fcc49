/*
 * Wraps one WarnSchedule and exposes its id, number, name and application id as its own
 * properties, reading and writing straight through to the wrapped schedule, so replacing it with
 * setWarnSchedule changes what every accessor returns.
 */
package kd.bos.metadata.earlywarn.warnschedule;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;

/**
 * The stored form of a warn schedule; its id, number, name and application are those of the schedule.
 */
public class WarnScheduleMetadata {
    /**
     * Starts as an empty schedule so the accessors work before setWarnSchedule is called; setting
     * null would make every accessor throw.
     */
    private WarnSchedule warnSchedule = new WarnSchedule();

    public WarnSchedule getWarnSchedule() {
        return warnSchedule;
    }

    public void setWarnSchedule(WarnSchedule warnSchedule) {
        this.warnSchedule = warnSchedule;
    }

    public String getId() {
        return warnSchedule.getId();
    }

    public void setId(String id) {
        warnSchedule.setId(id);
    }

    public String getNumber() {
        return warnSchedule.getNumber();
    }

    public void setNumber(String number) {
        warnSchedule.setNumber(number);
    }

    public LocaleString getName() {
        return warnSchedule.getName();
    }

    public void setName(LocaleString name) {
        warnSchedule.setName(name);
    }

    public String getBizappId() {
        return warnSchedule.getBizAppId();
    }
}
