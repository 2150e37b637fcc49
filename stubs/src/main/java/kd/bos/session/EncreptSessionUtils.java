// Stand-in for the platform's EncreptSessionUtils: puts the current session (tenant, account, user) into a URL,
// so that the file server it points at knows who asks.
package kd.bos.session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.context.RequestContext;

public class EncreptSessionUtils {
    public static String encryptSession(String url) {
        return url + (url.contains("?") ? "&" : "?") + "session=" + session();
    }

    public static String encryptTokenLoinSession(String url) throws UnsupportedEncodingException {
        return url + (url.contains("?") ? "&" : "?") + "token=" + URLEncoder.encode(session(), "UTF-8");
    }

    private static String session() {
        RequestContext context = RequestContext.get();
        String session = context.getTenantId() + "|" + context.getAccountId() + "|" + context.getUserId();
        return Base64.getEncoder().encodeToString(session.getBytes(StandardCharsets.UTF_8));
    }
}
