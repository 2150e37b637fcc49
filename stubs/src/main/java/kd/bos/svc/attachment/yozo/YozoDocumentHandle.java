// Replaces the Yozo document server's handler, which WebOffice reaches by reflection: the editor's URL of a file,
// on the address of the setting yozo.server.url.
package kd.bos.svc.attachment.yozo;

import kd.bos.svc.attachment.EditServer;

public class YozoDocumentHandle {
    private static final String SETTING = "yozo.server.url";
    private static final String ADDRESS = "http://localhost:8092/yozo";

    public String getEditUrlForYozo(String url, String rootPageId) {
        return EditServer.url(SETTING, ADDRESS, "/edit", url, rootPageId);
    }

    public String getNewEditUrlForYozo(String url, String rootPageId, String fileName, Integer size) {
        return EditServer.url(SETTING, ADDRESS, "/new", url, rootPageId, "name", fileName, "size", size);
    }
}
