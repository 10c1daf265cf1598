/* Stand-in for the platform: message-center events with their codes. */
package kd.bos.message.utils;

public enum MsgCenterEventEnum {

    UPDATE_MSG_RED_STATUS_EVT("msg_updatereadstatus"), DELETE_MSG_EVT("msg_delete");

    private final String code;

    MsgCenterEventEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
