package kd.bos.entity.earlywarn.warn.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo;
import kd.bos.entity.earlywarn.warn.YzjPublicNumberInfo;

/**
 * 预警消息处理插件: the links a warning message carries, and the public account it is sent from.
 */
public interface IEarlyWarnMessageHandler {
    /**
     * The message info of the message about one row.
     */
    EarlyWarnMessageInfo singleMessageBuilder(DynamicObject data, EarlyWarnContext context);

    /**
     * The same info for a merged message.
     */
    EarlyWarnMessageInfo mergeMessageBuilder(EarlyWarnContext context);

    /**
     * Picks the public account to send from, out of those given.
     */
    YzjPublicNumberInfo getYZJMessagePublicNumber(List<YzjPublicNumberInfo> publicNumbers);
}
