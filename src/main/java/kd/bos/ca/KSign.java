/*
 * Maps each clear text to the Base64 text of its SHA-256 hash, in one static call over the whole
 * map.
 */
package kd.bos.ca;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * 待签名文本：每条明文的 SHA-256 摘要（Base64），键保持原来的类型。
 */
public class KSign {

    private KSign() {
    }

    public static Map<Object, Object> calculateSignTexts(Map<Object, Object> clearTexts) throws Exception {
        Map<Object, Object> signTexts = new HashMap<>(clearTexts.size());
        for (Map.Entry<Object, Object> entry : clearTexts.entrySet()) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Each value is hashed through toString as UTF-8, so the number 12 and the text "12"
            // give the same digest.
            byte[] hash = digest.digest(entry.getValue().toString().getBytes(StandardCharsets.UTF_8));
            signTexts.put(entry.getKey(), Base64.getEncoder().encodeToString(hash));
        }
        return signTexts;
    }
}
