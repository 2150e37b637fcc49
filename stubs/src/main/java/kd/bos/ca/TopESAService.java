// Replaces the TopESA CA verification provider: checks an RSA SHA-256 signature (Base64) of the text against the
// certificate's public key (Base64 X.509) with the JDK's java.security.
package kd.bos.ca;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import kd.bos.ca.bean.VerifySignResult;

public class TopESAService implements ICAService {
    @Override
    public VerifySignResult verifySign(String signText, String clearText, String publicKey, Map<String, Object> caConfigs) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(clearText.getBytes(StandardCharsets.UTF_8));
            return new VerifySignResult(signature.verify(Base64.getDecoder().decode(signText)), null);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return new VerifySignResult(false, e.getMessage());
        }
    }
}
