// Replaces the WPS v3 server's handler, which WebOffice reaches by reflection: the id the server knows a file by,
// made from the file's URL.
package kd.bos.svc.attachment.wps.v3;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class WpsV3Handle {
    public String getWpsV3FileId(String url, Boolean isNew) {
        return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
