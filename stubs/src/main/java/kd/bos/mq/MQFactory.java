/* Stand-in for the platform: an in-process queue that hands each body at once to the consumer bound in bindings.properties. */
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;

public class MQFactory {

    private static final Log logger = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();
    private static volatile String lastOutcome = "none";

    public static MQFactory get() {
        return INSTANCE;
    }

    /** The last answer of a consumer: "ack <id>", "discard <id>", "none <id>" or "error <id>: ...". */
    public static String lastOutcome() {
        return lastOutcome;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        String key = "queue." + region + "/" + queue;
        Properties bindings = new Properties();
        try (InputStream in = MQFactory.class.getClassLoader().getResourceAsStream("bindings.properties")) {
            if (in != null) {
                bindings.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("bindings.properties unreadable", e);
        }
        String consumerClass = bindings.getProperty(key);
        if (consumerClass == null) {
            throw new IllegalStateException("no consumer bound to " + key);
        }
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String messageId) {
                lastOutcome = "ack " + messageId;
            }

            @Override
            public void discard(String messageId) {
                lastOutcome = "discard " + messageId;
            }
        };
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                String id = String.valueOf(DBServiceHelper.genGlobalLongId());
                lastOutcome = "none " + id;
                try {
                    MessageConsumer consumer = (MessageConsumer) Class.forName(consumerClass.trim())
                            .getDeclaredConstructor().newInstance();
                    // In this stub the consumer runs at once on the publisher's thread, so publish
                    // returns only after onMessage ends, unlike a platform queue, where the body
                    // goes to a broker and the consumer runs later, apart from the publisher.
                    consumer.onMessage(message, id, false, acker);
                } catch (Exception e) {
                    // A failing consumer does not fail the publisher, as with a real queue.
                    lastOutcome = "error " + id + ": " + e;
                    logger.warn("queue " + key + " consumer failed: " + e);
                }
            }

            @Override
            public void close() {
            }
        };
    }
}
