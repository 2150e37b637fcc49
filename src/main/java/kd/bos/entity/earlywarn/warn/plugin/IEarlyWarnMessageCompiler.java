package kd.bos.entity.earlywarn.warn.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.events.MergeMessageArgs;
import kd.bos.workflow.engine.msg.info.MessageAttachment;

/**
 * 预警消息编译插件: turns a message template and the rows found into the text of a warning message.
 */
public interface IEarlyWarnMessageCompiler {
    /**
     * The text of the message about one row of data. The expression and fields come from the
     * template.
     */
    String getSingleMessage(String expression, List<String> fields, DynamicObject data, EarlyWarnContext context);

    /**
     * The text of one merged message. It takes no row of data.
     */
    String getMergeMessage(String expression, List<String> fields, EarlyWarnContext context);

    /**
     * The merged message text of one group.
     */
    String getGroupMergeMessage(MergeMessageArgs mergeMessageArgs);

    /** The mail attachment of the message about one row; none by default. */
    default MessageAttachment getSingleEmailMessageAttachment(DynamicObject data, EarlyWarnContext context) {
        return null;
    }

    /** The mail attachment of a merged message; none by default. */
    default MessageAttachment getMergeEmailMessageAttachment(EarlyWarnContext context) {
        return null;
    }
}
