// Stand-in for the platform's MessageCenterServiceHelper: the message centre records and prints each message it is
// given; the runner's read line lets a user read their last one.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Database;
import kd.bos.standin.Screen;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new ArrayList<>();

    public static void sendMessage(MessageInfo messageInfo) {
        SENT.add(messageInfo);
        Screen.show("[message centre] " + messageInfo.getType() + " to " + messageInfo.getUserIds() + ": " + messageInfo.getContent());
    }

    /** The content of the last message sent to the user, or null. */
    public static String lastMessageTo(long userId) {
        for (int i = SENT.size() - 1; i >= 0; i--) {
            if (SENT.get(i).getUserIds() != null && SENT.get(i).getUserIds().contains(userId)) {
                return SENT.get(i).getContent();
            }
        }
        return null;
    }

    /** Takes the messages; the result holds data.successMsgIds, one id a message. */
    public static Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        List<Long> ids = new ArrayList<>();
        for (MessageInfo message : messages) {
            long id = Database.nextId();
            ids.add(id);
            SENT.add(message);
            Screen.show("[message centre] " + id + " " + message.getType() + " via " + message.getNotifyType() + " to "
                    + message.getUserIds() + (message.getParams().isEmpty() ? "" : " " + message.getParams()) + ": "
                    + message.getTitle() + (message.getContentUrl() == null ? "" : " <" + message.getContentUrl() + ">")
                    + "\n    " + String.valueOf(message.getContent()).replace("\r", "").replace("\n", "\n    "));
        }
        Map<String, Object> data = new HashMap<>();
        data.put("successMsgIds", ids);
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }
}
