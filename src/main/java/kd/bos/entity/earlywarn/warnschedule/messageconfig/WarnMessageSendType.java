package kd.bos.entity.earlywarn.warnschedule.messageconfig;

import kd.bos.message.api.MessageChannels;

/**
 * A way a warning message is sent, and the message centre's channel for it.
 */
public enum WarnMessageSendType {
    MessageCenter(MessageChannels.MC), Email(MessageChannels.EMAIL), SMS(MessageChannels.SMS),
    YunZhiJia(MessageChannels.YUNZHIJIA);

    private final MessageChannels channel;

    WarnMessageSendType(MessageChannels channel) {
        this.channel = channel;
    }

    /**
     * The channel's number from MessageChannels, which getByRealSendType maps back to the send
     * type.
     */
    public String getRealSendType() {
        return channel.getNumber();
    }

    /** The send type of a channel number; null for none. */
    public static WarnMessageSendType getByRealSendType(String number) {
        for (WarnMessageSendType type : values()) {
            // Exact, case-sensitive match on the channel number.
            if (type.getRealSendType().equals(number)) {
                return type;
            }
        }
        return null;
    }
}
