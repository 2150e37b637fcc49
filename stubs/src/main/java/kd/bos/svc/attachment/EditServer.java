// Stand-in shared by the replacements of the document servers' handlers: an editor's address (a setting) with the
// file it opens and the page it opens on.
package kd.bos.svc.attachment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class EditServer {
    private EditServer() {
    }

    /** setting's address (or the default) + path, with the file url, the page and the further name=value pairs. */
    public static String url(String setting, String address, String path, String fileUrl, String pageId, Object... more) {
        StringBuilder sb = new StringBuilder(System.getProperty(setting, address)).append(path)
                .append("?url=").append(encode(fileUrl)).append("&page=").append(encode(pageId));
        for (int i = 0; i + 1 < more.length; i += 2) {
            sb.append('&').append(more[i]).append('=').append(encode(String.valueOf(more[i + 1])));
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
