// Stand-in for the platform's MessageCenterServiceHelper: the message centre records and prints each message it is
// given; the runner's read line lets a user read their last one.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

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
}
