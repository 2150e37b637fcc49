// Stand-in for the platform's BizAppServiceHelp: the application a form belongs to, from bos_objecttype.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class BizAppServiceHelp {
    public static String getAppNumByAppId(String appId) {
        DynamicObject app = appId == null ? null : Store.loadSingle("bos_devportal_bizapp", appId);
        return app == null ? null : app.getString("number");
    }

    public static String getAppIdByFormNum(String formNum) {
        DynamicObject form = Store.loadSingle("bos_objecttype", formNum);
        Object appId = form == null ? null : form.getRaw("bizappid");
        return appId == null ? null : appId.toString();
    }
}
