// Stand-in for the platform's MessageInfo: a message for the message centre, its text, receivers and channels.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo {
    private String type;
    private String title;
    private String content;
    private MessageAttachment attachment;
    private String notifyType;
    private String contentUrl;
    private String mobContentUrl;
    private String pubaccNumber;
    private LocaleString messageTitle;
    private LocaleString messageContent;
    private String source;
    private LocaleString messageTag;
    private LocaleString messageSenderName;
    private List<Long> userIds = new ArrayList<>();
    private Map<String, Object> params = new HashMap<>();

    /** A copy whose receivers and parameters can be changed without changing this message. */
    public MessageInfo copy() {
        MessageInfo copy = new MessageInfo();
        copy.type = type;
        copy.title = title;
        copy.content = content;
        copy.attachment = attachment;
        copy.notifyType = notifyType;
        copy.contentUrl = contentUrl;
        copy.mobContentUrl = mobContentUrl;
        copy.pubaccNumber = pubaccNumber;
        copy.messageTitle = messageTitle;
        copy.messageContent = messageContent;
        copy.source = source;
        copy.messageTag = messageTag;
        copy.messageSenderName = messageSenderName;
        copy.userIds = new ArrayList<>(userIds);
        copy.params = new HashMap<>(params);
        return copy;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setAttachment(MessageAttachment attachment) {
        this.attachment = attachment;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }

    public void setPubaccNumber(String pubaccNumber) {
        this.pubaccNumber = pubaccNumber;
    }

    public void setMessageTitle(LocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public void setMessageContent(LocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setMessageTag(LocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public void setMessageSenderName(LocaleString messageSenderName) {
        this.messageSenderName = messageSenderName;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
