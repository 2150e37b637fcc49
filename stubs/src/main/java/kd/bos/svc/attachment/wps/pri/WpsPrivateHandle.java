// Replaces the WPS private server's handler, which WebOffice reaches by reflection: the editor's URL of a file,
// on the address of the setting wps.private.server.url.
package kd.bos.svc.attachment.wps.pri;

import kd.bos.svc.attachment.EditServer;

public class WpsPrivateHandle {
    private static final String SETTING = "wps.private.server.url";
    private static final String ADDRESS = "http://localhost:8091/wps";

    public String getEditUrlForWpsPrivate(String url, String rootPageId, Boolean edit) {
        return EditServer.url(SETTING, ADDRESS, "/office/open", url, rootPageId, "mode", Boolean.TRUE.equals(edit) ? "edit" : "view");
    }

    public String getNewFileEditUrl(String url, String rootPageId, String fileName, Integer size) {
        return EditServer.url(SETTING, ADDRESS, "/office/new", url, rootPageId, "name", fileName, "size", size);
    }
}
