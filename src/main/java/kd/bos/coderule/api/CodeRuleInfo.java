/*
 * Holds one code rule in memory: scalar settings set one at a time, plus three lists of controlled
 * orgs, conditions and segments that are created with the object and handed out as the live lists
 * to fill.
 */
package kd.bos.coderule.api;

import java.util.ArrayList;
import java.util.List;

/**
 * 编码规则: a bos_coderule row in memory, with its controlled orgs, conditions and segments.
 */
public class CodeRuleInfo {
    private String id;
    private String name;
    private String splitSign;
    private String appMode;
    private boolean isAddView;
    private boolean matchCodeRule;
    private boolean checkNumber;
    private boolean isModifiable;
    private boolean isNonBreak;
    private boolean fillWithZero;
    /**
     * Set from the rule's high-reliability switch; CodeRuleSignerFactory reads the same switch,
     * isfast, from the stored rule rather than from this object.
     */
    private boolean fast;
    private boolean updateRecover;
    private String enableCondition;
    /**
     * The lists are final and never null; the getters return the lists themselves, so callers add
     * entries to them directly and the rule sees each change.
     */
    private final List<OrgEntryInfo> orgEntry = new ArrayList<>();
    private final List<ConditionEntryInfo> conditionEntry = new ArrayList<>();
    private final List<CodeRuleEntryInfo> ruleEntry = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSplitSign(String splitSign) {
        this.splitSign = splitSign;
    }

    public void setAppMode(String appMode) {
        this.appMode = appMode;
    }

    public void setIsAddView(boolean isAddView) {
        this.isAddView = isAddView;
    }

    public void setMatchCodeRule(boolean matchCodeRule) {
        this.matchCodeRule = matchCodeRule;
    }

    public void setCheckNumber(boolean checkNumber) {
        this.checkNumber = checkNumber;
    }

    public void setIsModifiable(boolean isModifiable) {
        this.isModifiable = isModifiable;
    }

    public void setIsNonBreak(boolean isNonBreak) {
        this.isNonBreak = isNonBreak;
    }

    public void setFillWithZero(boolean fillWithZero) {
        this.fillWithZero = fillWithZero;
    }

    /** 高可靠: the rule's numbers come from the high-reliability issuer. */
    public boolean isFast() {
        return fast;
    }

    public void setFast(boolean fast) {
        this.fast = fast;
    }

    public void setUpdateRecover(boolean updateRecover) {
        this.updateRecover = updateRecover;
    }

    public void setEnableCondition(String enableCondition) {
        this.enableCondition = enableCondition;
    }

    public List<OrgEntryInfo> getOrgEntry() {
        return orgEntry;
    }

    public List<ConditionEntryInfo> getConditionEntry() {
        return conditionEntry;
    }

    /** The segments in their order in the number. */
    public List<CodeRuleEntryInfo> getRuleEntry() {
        return ruleEntry;
    }
}
