/* Stand-in for the platform: the built-in message channels. */
package kd.bos.message.api;

public enum MessageChannels {

    MC("mcenter");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
