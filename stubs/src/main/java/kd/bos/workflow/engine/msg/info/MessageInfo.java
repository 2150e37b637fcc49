// Stand-in for the platform's MessageInfo: a message for the message centre.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {
    private String content;
    private List<Long> userIds;
    private String type;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
