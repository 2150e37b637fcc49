// Stand-in for the platform's MQFactory: a published message goes at once, as a copy, to the consumer
// the registry names for its region and queue (key mq.<region>.<queue>).
package kd.bos.mq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.standin.Registry;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private static final AtomicLong IDS = new AtomicLong();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        String key = "mq." + region + "." + queue;
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                MessageConsumer consumer = (MessageConsumer) Registry.lookup(key);
                if (consumer == null) {
                    throw new IllegalStateException("no consumer registered for " + region + "/" + queue);
                }
                String id = String.valueOf(IDS.incrementAndGet());
                consumer.onMessage(copy(message), id, false, new MessageAcker() {
                    @Override
                    public void ack(String messageId) {
                        System.out.println("  [mq] " + region + "/" + queue + " message " + messageId + " acked");
                    }

                    @Override
                    public void deny(String messageId) {
                        System.out.println("  [mq] " + region + "/" + queue + " message " + messageId + " denied");
                    }
                });
            }

            @Override
            public void close() {
            }
        };
    }

    private static Object copy(Object message) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(message);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("message cannot be sent: " + e, e);
        }
    }
}
