/*
 * Bundles the four inputs of a compiler's getGroupMergeMessage: the layout of the merged message,
 * the fields it uses, the rows of the current group and the context of the run. All four are final
 * and set once in the constructor, so a compiler can read them but cannot replace them, though the
 * objects themselves can still be changed.
 */
package kd.bos.entity.earlywarn.warn.events;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warnschedule.MessageContent;
import kd.bos.entity.earlywarn.warnschedule.MessageContentFields;

/**
 * One merged message to compile: its content, the fields it uses, and the rows (of a group) it is about.
 */
public class MergeMessageArgs {
    private final MessageContent messageContent;
    private final MessageContentFields contentFields;
    /**
     * Only the rows of the group being compiled; the whole run's rows stay reachable through the
     * context.
     */
    private final DynamicObjectCollection currentData;
    private final EarlyWarnContext context;

    public MergeMessageArgs(MessageContent messageContent, MessageContentFields contentFields,
            DynamicObjectCollection currentData, EarlyWarnContext context) {
        this.messageContent = messageContent;
        this.contentFields = contentFields;
        this.currentData = currentData;
        this.context = context;
    }

    public MessageContent getMessageContent() {
        return messageContent;
    }

    public MessageContentFields getContentFields() {
        return contentFields;
    }

    public DynamicObjectCollection getCurrentData() {
        return currentData;
    }

    public EarlyWarnContext getContext() {
        return context;
    }
}
