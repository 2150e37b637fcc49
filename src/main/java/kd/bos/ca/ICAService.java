/*
 * Checks a signature against its clear text and a public key, giving the outcome as a
 * VerifySignResult.
 */
package kd.bos.ca;

import java.util.Map;

import kd.bos.ca.bean.VerifySignResult;

/**
 * CA 验签服务：用证书公钥校验签名。
 */
public interface ICAService {

    VerifySignResult verifySign(String signText, String clearText, String publicKey, Map<String, Object> caConfigs);
}
