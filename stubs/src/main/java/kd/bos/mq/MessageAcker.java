// Stand-in for the platform's MessageAcker.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void deny(String messageId);
}
