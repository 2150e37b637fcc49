package kd.bos.coderule.api;

/**
 * 编码规则段: one segment of a code rule's numbers, e.g. a constant, a date or the serial.
 */
public class CodeRuleEntryInfo {
    private int seq;
    private String attributeType;
    private String valueAtribute;
    private String attUsingMode;
    private int length;
    private boolean cutstyle;
    private String format;
    private String addchar;
    private boolean addstyle;
    private long initial;
    private long step;
    private boolean isSortItem;
    private boolean isSplitSign;
    private boolean visable;
    private String splitSign;

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /** The segment type, see CodeRuleEntryTypeEnum. */
    public String getAttributeType() {
        // Compare through CodeRuleEntryTypeEnum.getEnums, which gives null for an unknown code.
        return attributeType;
    }

    public void setAttributeType(String attributeType) {
        this.attributeType = attributeType;
    }

    /** The text of a constant segment. */
    public String getValueAtribute() {
        return valueAtribute;
    }

    public void setValueAtribute(String valueAtribute) {
        this.valueAtribute = valueAtribute;
    }

    public void setAttUsingMode(String attUsingMode) {
        this.attUsingMode = attUsingMode;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setCutstyle(boolean cutstyle) {
        this.cutstyle = cutstyle;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setAddchar(String addchar) {
        this.addchar = addchar;
    }

    public void setAddstyle(boolean addstyle) {
        this.addstyle = addstyle;
    }

    /** The first serial of a serial segment. */
    public long getInitial() {
        // CodeRuleSigner starts at 1 when this is 0 or less.
        return initial;
    }

    public void setInitial(long initial) {
        this.initial = initial;
    }

    /**
     * This is the increment between serials. CodeRuleSigner steps by 1 when it is 0 or less, so
     * step 0 after serial 7 gives 8.
     */
    public long getStep() {
        return step;
    }

    public void setStep(long step) {
        this.step = step;
    }

    /** 依据: serials are counted apart for each value of the sort-item segments. */
    public boolean isSortItem() {
        return isSortItem;
    }

    public void setIsSortItem(boolean isSortItem) {
        this.isSortItem = isSortItem;
    }

    /** Whether the segment's split sign follows it in the number. */
    public boolean isSplitSign() {
        return isSplitSign;
    }

    public void setIsSplitSign(boolean isSplitSign) {
        this.isSplitSign = isSplitSign;
    }

    public void setVisable(boolean visable) {
        this.visable = visable;
    }

    public String getSplitSign() {
        // This is the text of the split sign. Whether it appears is decided by isSplitSign.
        return splitSign;
    }

    public void setSplitSign(String splitSign) {
        this.splitSign = splitSign;
    }
}
