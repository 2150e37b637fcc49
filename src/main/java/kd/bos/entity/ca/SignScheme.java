/*
 * Entity mapped to table t_bd_signscheme that states, per form and org, which fields are signed,
 * which operations sign and which verify. Only the getters that carry SimplePropertyAttribute name
 * columns: FID, FFORMNUMBER, FOrgID, FSIGNFIELD, FSIGNOPERATE, FVERIFYOPERATE and FBIZAPPID.
 * signField and signOperate hold JSON arrays of maps. getSignFieldDesc parses signField and joins
 * each entry's "Id" through getListString.
 */
package kd.bos.entity.ca;

import java.sql.Types;
import java.util.List;
import java.util.Map;

import kd.bos.ca.SignService;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 签名方案实体
 * 
 */
@DataEntityTypeAttribute(tableName = "t_bd_signscheme", dbRouteKey = "basedata")
public class SignScheme {

	public static final String T_BD_SIGNSCHEME = "t_bd_signscheme";

	private long id;

	private String formNumber;

	private String formName;

	private String formBizAppId;

	private long org;

	private String signField;

	private String signOperate;

	private String verifyOperate;

	private String signFieldDesc;

	private String signOperateDesc;

	private String verifyOperateDesc;

	private String bizAppId;

	public SignScheme() {
	}

	public SignScheme(String formNumber, String formName, long org,
					  String signField, List<Map<String, Object>> signOperates, String verifyOperate) {
		super();
		this.formNumber = formNumber;
		this.formName = formName;
		this.org = org;
		this.signField = signField;
		// Stored as a JSON string; the sign callback later parses it back into a list of maps and
		// reads their "OpCode" and "ClearPin" keys.
		this.signOperate = SerializationUtils.toJsonString(signOperates);
		this.verifyOperate = verifyOperate;
	}

	@Deprecated
	public SignScheme(String formNumber, String formName, long org,
					  String signField, String signOperate, String verifyOperate) {
		// Turns the legacy string form into a list through SignService.getSignOperates, then
		// delegates, so signOperate still ends up holding the list's JSON.
		this(formNumber, formName, org, signField, SignService.getSignOperates(signOperate), verifyOperate);
	}

	@SimplePropertyAttribute(isPrimaryKey = true, alias = "FID", dbType = Types.BIGINT)
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@SimplePropertyAttribute(alias = "FFORMNUMBER", dbType = Types.VARCHAR)
	public String getFormNumber() {
		return formNumber;
	}

	public void setFormNumber(String formNumber) {
		this.formNumber = formNumber;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public String getFormBizAppId() {
		return formBizAppId;
	}

	public void setFormBizAppId(String formBizAppId) {
		this.formBizAppId = formBizAppId;
	}

	@SimplePropertyAttribute(alias = "FOrgID", dbType = Types.BIGINT)
	public long getOrg() {
		return org;
	}

	public void setOrg(long org) {
		this.org = org;
	}

	@SimplePropertyAttribute(alias = "FSIGNFIELD", dbType = Types.VARCHAR)
	public String getSignField() {
		return signField;
	}

	public void setSignField(String signField) {
		this.signField = signField;
	}

	@SimplePropertyAttribute(alias = "FSIGNOPERATE", dbType = Types.VARCHAR)
	public String getSignOperate() {
		return signOperate;
	}

	public void setSignOperate(String signOperate) {
		this.signOperate = signOperate;
	}

	@SimplePropertyAttribute(alias = "FVERIFYOPERATE", dbType = Types.VARCHAR)
	public String getVerifyOperate() {
		return verifyOperate;
	}

	public void setVerifyOperate(String verifyOperate) {
		this.verifyOperate = verifyOperate;
	}

	@SimplePropertyAttribute(alias = "FBIZAPPID", dbType = Types.VARCHAR)
	public String getBizAppId() {
		return bizAppId;
	}

	public void setBizAppId(String bizAppId) {
		this.bizAppId = bizAppId;
	}

	public String getSignFieldDesc() {
		// A blank or null signField returns "" and leaves the cached signFieldDesc field as it
		// was.
		if (StringUtils.isBlank(signField)) {
			return "";
		}
		// Each element is expected to be a map; only its "Id" entry is used.
		List<Map<String, Object>> fields = SerializationUtils.fromJsonString(signField, List.class);
		// Recomputed on every call, which overwrites any value stored through setSignFieldDesc
		// whenever signField is not blank.
		signFieldDesc = getListString(fields);
		return signFieldDesc;
	}

	public void setSignFieldDesc(String signFieldDesc) {
		this.signFieldDesc = signFieldDesc;
	}

	public String getSignOperateDesc() {
		return signOperateDesc;
	}

	public void setSignOperateDesc(String signOperateDesc) {
		this.signOperateDesc = signOperateDesc;
	}

	public String getVerifyOperateDesc() {
		return verifyOperateDesc;
	}

	public void setVerifyOperateDesc(String verifyOperateDesc) {
		this.verifyOperateDesc = verifyOperateDesc;
	}

	/**
	 * Joins each map's "Id" value with commas, for example [{"Id":"a"},{"Id":"b"}] gives "a,b"; a
	 * map without "Id" adds the text "null", and a null list gives "".
	 */
	public String getListString(List<Map<String, Object>> fields) {
		if (fields == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		int i = 0;
		for (Map<String, Object> field : fields) {
			builder.append(field.get("Id"));
			i++;
			// Counting entries against size puts a comma only between entries, so the text never
			// ends with one.
			if (i < fields.size()) {
				builder.append(',');
			}
		}
		return builder.toString();
	}

}
