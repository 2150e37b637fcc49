// Stand-in for the platform's Toolbar: a form's toolbar, with the certificate the client last uploaded to it.
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.ca.CertInfo;

public class Toolbar extends Control {
    private String certificate;

    /** The client uploads a certificate (its CertInfo as JSON). */
    public void upload(String certInfoJson) {
        certificate = certInfoJson;
    }

    public CertInfo getCertInfo() {
        return certificate == null ? null : JSON.parseObject(certificate, CertInfo.class);
    }
}
