/* Stand-in for the platform: the body of a message-center business queue message (type number + data). */
package kd.bos.message.utils.personalSetting;

public class MessageBussinessInfo {

    public enum Type {
        TASKMODELJOB("taskmodeljob"),
        CORRECTAllQUANTITYSUMMARY("correctallquantitysummary"),
        UPDATEPERSONALSETTINGDATAIDSCACHE("updatepersonalsettingdataidscache"),
        ASYNCSAVEMESSAGE("asyncsavemessage"),
        ASYNCMOVERECEIVERWHENDELETEMSG("asyncmovereceiverwhendeletemsg"),
        RECORDREADTIME("recordreadtime"),
        DEALMESSAGE("dealmessage");

        private final String number;

        Type(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

    private String type;
    private Object data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
