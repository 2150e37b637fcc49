package kd.bos.entity.earlywarn.warnschedule;

import java.util.ArrayList;
import java.util.List;

/**
 * A merged message laid out as a head, a table with a row per warned row, and an end.
 */
public class MessageContent {
    private String messageHead;
    private String messageEnd;
    /**
     * Starts empty rather than null, so a content parsed without columns can still be iterated.
     * The setter keeps the list it is given, not a copy.
     */
    private List<MessageTableColumn> tableColumns = new ArrayList<>();

    public String getMessageHead() {
        return messageHead;
    }

    public void setMessageHead(String messageHead) {
        this.messageHead = messageHead;
    }

    public String getMessageEnd() {
        return messageEnd;
    }

    public void setMessageEnd(String messageEnd) {
        this.messageEnd = messageEnd;
    }

    public List<MessageTableColumn> getTableColumns() {
        return tableColumns;
    }

    public void setTableColumns(List<MessageTableColumn> tableColumns) {
        this.tableColumns = tableColumns;
    }
}
