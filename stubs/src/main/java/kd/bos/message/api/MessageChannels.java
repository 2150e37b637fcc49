// Stand-in for the platform's MessageChannels: the channels the message centre sends through.
package kd.bos.message.api;

public enum MessageChannels {
    MC("messagecenter"), EMAIL("email"), SMS("sms"), YUNZHIJIA("yunzhijia");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
