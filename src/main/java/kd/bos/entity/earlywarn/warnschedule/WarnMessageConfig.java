/*
 * Holds a warn schedule's message settings as plain properties that fastjson reads and writes. The
 * merged template in mergeContent is either plain text or JSON. getMergeMessageContent tells the
 * two apart by parsing the text and checking for the keys of a MessageContent. It is kept out of
 * serialization, so only mergeContent itself is stored.
 */
package kd.bos.entity.earlywarn.warnschedule;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageReceiverType;
import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageSendType;

/**
 * The messages of a warn schedule: title, templates (one message a row, or one merged message), receivers and
 * channels.
 */
public class WarnMessageConfig {
    private String title;
    private String singleContent;
    private String mergeContent;
    private boolean mergeSendMessage;
    private boolean quickProcessing;
    private String groupField;
    /**
     * Both lists start empty, so a new config has no receivers and no channels, though a setter
     * can still replace either list with null.
     */
    private List<WarnMessageReceiverType> receiverTypes = new ArrayList<>();
    private List<WarnMessageSendType> sendTypes = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSingleContent() {
        return singleContent;
    }

    public void setSingleContent(String singleContent) {
        this.singleContent = singleContent;
    }

    /** The merged message: a template, or the JSON of a MessageContent (head, table, end). */
    public String getMergeContent() {
        return mergeContent;
    }

    public void setMergeContent(String mergeContent) {
        this.mergeContent = mergeContent;
    }

    /** The merged message as head, table and end; null when it is a plain template. */
    @JSONField(serialize = false)
    public MessageContent getMergeMessageContent() {
        // Plain text fails to parse and ends in the catch, so "Order {billno} is overdue" raises a
        // JSONException and the method returns null.
        try {
            JSONObject json = JSON.parseObject(mergeContent);
            // A JSON object counts as a MessageContent only when it has at least one of the three
            // keys: {"messageHead":"x"} converts, {"a":1} gives null, and a null parse result also
            // gives null.
            return json != null && (json.containsKey("messageHead") || json.containsKey("tableColumns") || json.containsKey("messageEnd"))
                    ? json.toJavaObject(MessageContent.class) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean isMergeSendMessage() {
        return mergeSendMessage;
    }

    public void setMergeSendMessage(boolean mergeSendMessage) {
        this.mergeSendMessage = mergeSendMessage;
    }

    public boolean isQuickProcessing() {
        return quickProcessing;
    }

    public void setQuickProcessing(boolean quickProcessing) {
        this.quickProcessing = quickProcessing;
    }

    public String getGroupField() {
        return groupField;
    }

    public void setGroupField(String groupField) {
        this.groupField = groupField;
    }

    public List<WarnMessageReceiverType> getReceiverTypes() {
        return receiverTypes;
    }

    public void setReceiverTypes(List<WarnMessageReceiverType> receiverTypes) {
        this.receiverTypes = receiverTypes;
    }

    public List<WarnMessageSendType> getSendTypes() {
        return sendTypes;
    }

    public void setSendTypes(List<WarnMessageSendType> sendTypes) {
        this.sendTypes = sendTypes;
    }
}
