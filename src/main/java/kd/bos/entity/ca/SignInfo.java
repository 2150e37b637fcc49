/*
 * Serializable holder for one signature record: the signing user, the clear text and its signed
 * text, plus a primary key, business data id and org id. The two constructors fill either the
 * user/clear/signed triple or the key/clear-text pair, and every other field is set through
 * setters. The sign field is left out of Java serialization.
 */
package kd.bos.entity.ca;

import java.io.Serializable;

/* 签名信息实体
 * orgId为组织id
 * dataId为业务数据ID
 * signField为签名的字段
 * */
public class SignInfo implements Serializable {

	private static final long serialVersionUID = 5298234645368456346L;

	private Object pkId;

	private Object dataId;

	private String userId;

	private String clearText;

	private String signText;

	private Object orgId;

	/**
	 * Transient, so Java serialization does not write it and a deserialized copy holds null here
	 * until setSignField is called again.
	 */
	private transient String signField;

	public SignInfo() {
	}

	public SignInfo(String userId, String clearText, String signText) {
		super();
		this.userId = userId;
		this.clearText = clearText;
		this.signText = signText;
	}

	public SignInfo(Object pkId, String clearText) {
		super();
		this.pkId = pkId;
		this.clearText = clearText;
	}

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getClearText() {
		return clearText;
	}

	public void setClearText(String clearText) {
		this.clearText = clearText;
	}

	public String getSignText() {
		return signText;
	}

	public void setSignText(String signText) {
		this.signText = signText;
	}

	public Object getOrgId() {
		return orgId;
	}

	public void setOrgId(Object orgId) {
		this.orgId = orgId;
	}

	public Object getDataId() {
		return dataId;
	}

	public void setDataId(Object dataId) {
		this.dataId = dataId;
	}

	public String getSignField() {
		return signField;
	}

	public void setSignField(String signField) {
		this.signField = signField;
	}

}
