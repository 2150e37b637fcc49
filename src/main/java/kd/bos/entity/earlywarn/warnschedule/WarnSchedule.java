package kd.bos.entity.earlywarn.warnschedule;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 预警监控方案: which early-warn object to watch, the condition its rows must meet, the messages to send and when
 * to run.
 */
public class WarnSchedule {
    private String id;
    private String number;
    /**
     * The name starts as an empty LocaleString, not null.
     */
    private LocaleString name = new LocaleString("");
    private String bizAppId;
    private String earlyWarnId;
    /**
     * A new schedule is enabled until it is turned off.
     */
    private boolean enable = true;
    private boolean disableIntegrity;
    private boolean byEntry;
    /**
     * Condition and message config start as empty objects, so their getters return an object until
     * replaced. runCycle has no default and stays null until set.
     */
    private WarnCondition warnCondition = new WarnCondition();
    private WarnMessageConfig messageConfig = new WarnMessageConfig();
    private RunCycle runCycle;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getEarlyWarnId() {
        return earlyWarnId;
    }

    public void setEarlyWarnId(String earlyWarnId) {
        this.earlyWarnId = earlyWarnId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /** Whether a message may go out with a blank title, content or no receivers. */
    public boolean isDisableIntegrity() {
        return disableIntegrity;
    }

    public void setDisableIntegrity(boolean disableIntegrity) {
        this.disableIntegrity = disableIntegrity;
    }

    /** Whether only the entry rows that meet the condition are named in the messages. */
    public boolean isByEntry() {
        return byEntry;
    }

    public void setByEntry(boolean byEntry) {
        this.byEntry = byEntry;
    }

    public WarnCondition getWarnCondition() {
        return warnCondition;
    }

    public void setWarnCondition(WarnCondition warnCondition) {
        this.warnCondition = warnCondition;
    }

    public WarnMessageConfig getMessageConfig() {
        return messageConfig;
    }

    public void setMessageConfig(WarnMessageConfig messageConfig) {
        this.messageConfig = messageConfig;
    }

    public RunCycle getRunCycle() {
        return runCycle;
    }

    public void setRunCycle(RunCycle runCycle) {
        this.runCycle = runCycle;
    }
}
