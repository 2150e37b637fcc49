/*
 * Collects the field names a merged message uses in its head, its table and its end; head and end
 * fields are added one at a time, while the table list is replaced whole.
 */
package kd.bos.entity.earlywarn.warnschedule;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields a merged message uses, in its head, its table and its end.
 */
public class MessageContentFields {
    private final List<String> messageHeadFields = new ArrayList<>();
    private final List<String> messageEndFields = new ArrayList<>();
    /**
     * Unlike the other two lists this one is not final: setMessageTableFields stores the caller's
     * list itself, so later changes to that list show here.
     */
    private List<String> messageTableFields = new ArrayList<>();

    public void addMessageHeadField(String field) {
        messageHeadFields.add(field);
    }

    public void addMessageEndField(String field) {
        messageEndFields.add(field);
    }

    public void setMessageTableFields(List<String> messageTableFields) {
        this.messageTableFields = messageTableFields;
    }

    public List<String> getMessageHeadFields() {
        return messageHeadFields;
    }

    public List<String> getMessageEndFields() {
        return messageEndFields;
    }

    public List<String> getMessageTableFields() {
        return messageTableFields;
    }
}
