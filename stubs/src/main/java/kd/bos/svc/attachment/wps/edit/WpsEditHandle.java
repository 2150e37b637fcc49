// Replaces the WPS public-cloud server's handler, which WebOffice reaches by reflection: the editor's URL of a file,
// on the WPS address of the setting wps.server.url.
package kd.bos.svc.attachment.wps.edit;

import kd.bos.svc.attachment.EditServer;

public class WpsEditHandle {
    private static final String SETTING = "wps.server.url";
    private static final String ADDRESS = "http://localhost:8090/wps";

    public String createWpsEditUrl(String url, String rootPageId) {
        return EditServer.url(SETTING, ADDRESS, "/office/edit", url, rootPageId);
    }

    public String createNewFileUrlBySelf(String url, String rootPageId, String fileName, Integer size) {
        return EditServer.url(SETTING, ADDRESS, "/office/new", url, rootPageId, "name", fileName, "size", size);
    }
}
