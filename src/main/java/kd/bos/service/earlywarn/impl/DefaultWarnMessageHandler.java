package kd.bos.service.earlywarn.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo;
import kd.bos.entity.earlywarn.warn.YzjPublicNumberInfo;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageHandler;

/**
 * The message handler of quick processing on a bill or base data: a message links to the row it is about (or, when
 * merged, to the rows it lists) so that the receiver can open and process them.
 */
public class DefaultWarnMessageHandler implements IEarlyWarnMessageHandler {
    /**
     * The context given at construction; links() takes the data source from it, never from the
     * context passed to the two builders.
     */
    private final EarlyWarnContext context;

    public DefaultWarnMessageHandler(EarlyWarnContext context) {
        this.context = context;
    }

    @Override
    public EarlyWarnMessageInfo singleMessageBuilder(DynamicObject data, EarlyWarnContext context) {
        // A row whose key is 42 gives "&pkId=42", so the link reads "formId=<data
        // source>&pkId=42".
        return links("&pkId=" + data.getPkValue());
    }

    @Override
    public EarlyWarnMessageInfo mergeMessageBuilder(EarlyWarnContext context) {
        List<String> pks = new ArrayList<>();
        for (DynamicObject data : context.getWarnDataList()) {
            pks.add(String.valueOf(data.getPkValue()));
        }
        // Keys keep the order of the warn data list: keys 1, 2 and 3 give "&pkIds=1,2,3", and an
        // empty list gives "&pkIds=".
        return links("&pkIds=" + String.join(",", pks));
    }

    private EarlyWarnMessageInfo links(String rows) {
        String form = "formId=" + context.getEarlyWarn().getDataSourceId() + rows;
        EarlyWarnMessageInfo info = new EarlyWarnMessageInfo();
        // The desktop and mobile links carry the same query and differ only in the page.
        info.setContentUrl("/index.html?" + form);
        info.setMobContentUrl("/mobile.html?" + form);
        return info;
    }

    /** The first public account of the mobile channel, or none. */
    @Override
    public YzjPublicNumberInfo getYZJMessagePublicNumber(List<YzjPublicNumberInfo> publicNumbers) {
        return publicNumbers == null || publicNumbers.isEmpty() ? null : publicNumbers.get(0);
    }
}
