package kd.bos.entity.earlywarn.warnschedule.messageconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The receivers of one kind a warning message goes to (users, roles, organisations, relation fields, external
 * people or a custom receiver plug-in).
 */
public class WarnMessageReceiverType {
    /**
     * Kept as the string value, not the enum. Compare it with
     * WarnMessageReceiverTypeEnum.getValue(), since that enum has no lookup by value.
     */
    private String type;
    /**
     * Starts empty. The setter keeps the given list.
     */
    private List<WarnMessageReceiver> receivers = new ArrayList<>();

    /** One of the values of WarnMessageReceiverTypeEnum. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<WarnMessageReceiver> getReceivers() {
        return receivers;
    }

    public void setReceivers(List<WarnMessageReceiver> receivers) {
        this.receivers = receivers;
    }
}
