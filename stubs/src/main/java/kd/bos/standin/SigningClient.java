// Stand-in for the signing client on the user's machine (a USB key or signing client): it answers the client call
// "sign" by signing each text (RSA with SHA-256, Base64) with the test key pair that ships as the resource
// signing-client.key (its private key, PKCS#8 in Base64); the matching public key is the certificate 5A01 of
// scenarios/signing.txt.
package kd.bos.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

final class SigningClient {
    private SigningClient() {
    }

    /** The signature of each text, by the same key. */
    static Map<Object, String> sign(Map<?, ?> texts) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(SigningClient.class.getResourceAsStream("/signing-client.key"),
                StandardCharsets.US_ASCII))) {
            byte[] key = Base64.getDecoder().decode(in.readLine().trim());
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
            Map<Object, String> signed = new LinkedHashMap<>();
            for (Map.Entry<?, ?> text : texts.entrySet()) {
                signature.update(String.valueOf(text.getValue()).getBytes(StandardCharsets.UTF_8));
                signed.put(text.getKey(), Base64.getEncoder().encodeToString(signature.sign()));
            }
            return signed;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("the signing client cannot sign: " + e, e);
        }
    }
}
