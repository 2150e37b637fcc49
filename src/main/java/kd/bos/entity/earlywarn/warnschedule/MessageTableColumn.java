package kd.bos.entity.earlywarn.warnschedule;

/**
 * A column of the table of a merged message: the field it shows and its caption.
 */
public class MessageTableColumn {
    /**
     * The key of the data field whose value fills this column in each row.
     */
    private String field;
    private String name;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
