/* Stand-in for the platform: attachments of a message, bytes and names paired by index. */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.List;

public class MessageAttachment implements Serializable {
    private List<byte[]> attachments;
    private List<String> attachmentNames;

    public List<byte[]> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<byte[]> attachments) {
        this.attachments = attachments;
    }

    public List<String> getAttachmentNames() {
        return attachmentNames;
    }

    public void setAttachmentNames(List<String> attachmentNames) {
        this.attachmentNames = attachmentNames;
    }
}
