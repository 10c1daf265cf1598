/* Stand-in for the platform: one user taking part in a task. */
package kd.bos.workflow.engine.msg.info;

public class ParticipantInfo {

    private final long userId;

    public ParticipantInfo(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }
}
