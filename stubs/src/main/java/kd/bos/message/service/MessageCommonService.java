/* Stand-in for the platform: the message service run by the platform's schedule. */
package kd.bos.message.service;

public interface MessageCommonService {

    void handleFailMessages();
}
