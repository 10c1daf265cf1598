/* Stand-in for the platform: workflow message template scenes and the record kind each belongs to. */
package kd.bos.workflow.engine.msg;

public enum MessageTypeEnum {
    TASK_NOTIFY("tasknotify", "task"),
    TASK_URGE("taskurge", "task"),
    PROCESS_END("processend", "execution"),
    TASK_COMPLETE("taskcomplete", "histask");

    private final String scene;
    private final String kind;

    MessageTypeEnum(String scene, String kind) {
        this.scene = scene;
        this.kind = kind;
    }

    /** True when the scene is a workflow scene (sic name). */
    public static boolean isExit(String scene) {
        return find(scene) != null;
    }

    public static boolean isTaskMessageType(String scene) {
        return isKind(scene, "task");
    }

    public static boolean isExecutionMessageType(String scene) {
        return isKind(scene, "execution");
    }

    public static boolean isHisTaskMessageType(String scene) {
        return isKind(scene, "histask");
    }

    private static boolean isKind(String scene, String kind) {
        MessageTypeEnum type = find(scene);
        return type != null && type.kind.equals(kind);
    }

    private static MessageTypeEnum find(String scene) {
        for (MessageTypeEnum type : values()) {
            if (type.scene.equalsIgnoreCase(scene)) {
                return type;
            }
        }
        return null;
    }
}
