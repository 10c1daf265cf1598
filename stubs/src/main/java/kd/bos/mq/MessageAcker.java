/* Stand-in for the platform: the consumer's answer for one queue message. */
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void discard(String messageId);
}
