package kd.bos.entity.earlywarn.warn.plugin;

import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.events.CustomReceiversArgs;

/**
 * 自定义接收人插件: the users a warning message goes to, found by code.
 */
public interface IEarlyWarnCustomReceiver {
    /** The users the message about these rows goes to. */
    Collection<Long> getReceiverIds(EarlyWarnContext context, DynamicObject[] data);

    /** The users the merged message of one group goes to. */
    Set<Long> getGroupMessageReceivers(CustomReceiversArgs args);
}
