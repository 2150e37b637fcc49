// Stand-in for the platform's AppMetadataCache: reads the applications from bos_devportal_bizapp.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appId) {
        DynamicObject app = Store.loadSingle("bos_devportal_bizapp", appId);
        return app == null ? null : new AppInfo(appId, app.getString("name"));
    }
}
