// Stand-in for the platform's message centre: it records and prints each message it is given, and sends none.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Database;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    /** Takes the messages; the result holds data.successMsgIds, one id a message. */
    public static Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        List<Long> ids = new ArrayList<>();
        for (MessageInfo message : messages) {
            long id = Database.nextId();
            ids.add(id);
            System.out.println("  [message centre] " + id + " " + message.getType() + " via " + message.getNotifyType()
                    + " to " + message.getUserIds() + (message.getParams().isEmpty() ? "" : " " + message.getParams())
                    + ": " + message.getTitle() + (message.getContentUrl() == null ? "" : " <" + message.getContentUrl() + ">")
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
