package kd.bos.metadata.earlywarn.warnschedule;

import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageSendType;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * The schedule a new warn schedule starts from: a new id, nothing watched yet, messages to the message centre.
 */
public class WarnScheduleTemplate {
    public static WarnScheduleMetadata createBlankMeta() {
        WarnScheduleMetadata meta = new WarnScheduleMetadata();
        // Each blank schedule gets a new global long id, stored as text.
        meta.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));
        // The number starts as an empty string rather than null.
        meta.setNumber("");
        // This adds to the send types of the new schedule's message config rather than replacing
        // them.
        meta.getWarnSchedule().getMessageConfig().getSendTypes().add(WarnMessageSendType.MessageCenter);
        return meta;
    }
}
