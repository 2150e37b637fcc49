// Stand-in for the platform's MessageAttachment: the files sent with a message and their names.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.List;

public class MessageAttachment {
    private List<String> attachments = new ArrayList<>();
    private List<String> attachmentNames = new ArrayList<>();

    public List<String> getAttachments() {
        return attachments;
    }

    public List<String> getAttachmentNames() {
        return attachmentNames;
    }
}
