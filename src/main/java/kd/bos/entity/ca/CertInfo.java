/*
 * Holds the fields of one certificate as plain get and set properties, with no checking and no
 * derived values.
 */
package kd.bos.entity.ca;

import java.util.Date;

/**
 * 证书信息：客户端上传的证书，或用户绑定的证书。
 */
public class CertInfo {
    /**
     * Kept as text exactly as set; nothing here checks its format or that it is unique.
     */
    private String serialNumber;
    private String publicKey;
    private String certName;
    /**
     * Nothing here checks that begin comes before end; both stay null until set.
     */
    private Date begin;
    private Date end;
    private String issuer;
    private String certIssuer;
    /**
     * An int, so it reads 0 until setEnable is called.
     */
    private int enable;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getCertName() {
        return certName;
    }

    public void setCertName(String certName) {
        this.certName = certName;
    }

    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        // Keeps the Date object passed in rather than a copy, so a caller that later changes that
        // Date changes this one too.
        this.begin = begin;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    /** 证书使用者。 */
    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    /** 证书签发者。 */
    public String getCertIssuer() {
        return certIssuer;
    }

    public void setCertIssuer(String certIssuer) {
        this.certIssuer = certIssuer;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }
}
