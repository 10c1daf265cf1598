/* Stand-in for the platform: events of a message send result. */
package kd.bos.message.utils;

public enum MessageEventType {
    SUBSCRIBESUCCESSMSG, SUBSCRIBEFAILMSG
}
