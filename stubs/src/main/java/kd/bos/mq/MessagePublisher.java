/* Stand-in for the platform: publishes bodies on one queue. */
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);

    void close();
}
