/*
 * Converts code rule DynamicObjects into the CodeRuleInfo API model: header flags, controlled
 * organisations, applicability conditions and code segments. It also builds new max-serial
 * records. Entries that point to a deleted organisation or property are logged and skipped, so
 * conversion does not stop.
 */
package kd.bos.coderule.util;

import java.util.Date;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ConditionEntryInfo;
import kd.bos.coderule.api.OrgEntryInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * CodeRuleInfo构建器
 *
 */
public class CodeRuleInfoBuilder {

    private static final Log logger = LogFactory.getLog(CodeRuleInfoBuilder.class);

    /**
     * 构建编码规则最大流水号动态对象
     */
    public static DynamicObject buildCodeRuleMaxSerial(String ruleId, String sortItem, int maxserial) {
        // Creates an empty record of type "bos_coderule_maxserial" and fills every field
        // explicitly.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bos_coderule_maxserial");
        DynamicObject dynaObj = new DynamicObject(dt);
        dynaObj.set("codeRuleID", ruleId);
        // No segment entry id is set and the initial serial is 0. The creator is the current user,
        // so a RequestContext must be present on the calling thread.
        dynaObj.set("seqsegmententryid", "");
        dynaObj.set("sortitemvalue", sortItem);
        dynaObj.set("maxserial", maxserial);
        dynaObj.set("initserial", 0);
        dynaObj.set("createdate", new Date());
        dynaObj.set("creater", RequestContext.get().getUserId());
        return dynaObj;
    }
    

    /**
     * Header values are copied field by field under their stored keys. The entry collections below
     * are only read and each produces matching info objects.
     */
    public static CodeRuleInfo buildCodeRuleInfo(DynamicObject codeRule){
        CodeRuleInfo codeRuleInfo = new CodeRuleInfo();
        codeRuleInfo.setId(codeRule.getString("id"));
        codeRuleInfo.setName(codeRule.getString("name"));
        codeRuleInfo.setSplitSign(codeRule.getString("splitsign"));
        codeRuleInfo.setAppMode(codeRule.getString("appmode"));
        codeRuleInfo.setIsAddView(codeRule.getBoolean("isaddview"));
        codeRuleInfo.setMatchCodeRule(codeRule.getBoolean("ismatchcoderule"));
        codeRuleInfo.setCheckNumber(codeRule.getBoolean("ischecknumber"));
        codeRuleInfo.setIsModifiable(codeRule.getBoolean("ismodifiable"));
        codeRuleInfo.setIsNonBreak(codeRule.getBoolean("isnonbreak"));
        codeRuleInfo.setFillWithZero(codeRule.getBoolean("isfillwithzero"));
        codeRuleInfo.setFast(codeRule.getBoolean("isfast"));
        codeRuleInfo.setUpdateRecover(codeRule.getBoolean("isupdaterecover"));
        // 构建受控组织分录实体类
        DynamicObjectCollection orgentry = codeRule.getDynamicObjectCollection("orgentry");
        // A null or empty collection adds no organisation entries.
        if (orgentry != null && orgentry.size() > 0) {
            for (DynamicObject orgEntry : orgentry) {
                DynamicObject orgDynamicObject = orgEntry.getDynamicObject("orgid");
                // An organisation reference that no longer resolves is logged with the rule id and
                // skipped, so the result can hold fewer entries than the object.
                if(orgDynamicObject == null){
                	logger.error("引用的受控组织被删除, 编码规则ID:"+codeRuleInfo.getId());
                    continue;
                }
                OrgEntryInfo orgEntryInfo = new OrgEntryInfo();
                // The primary key is cast to Long; a key of any other type throws
                // ClassCastException.
                orgEntryInfo.setOrgId((Long) orgDynamicObject.getPkValue());
                orgEntryInfo.setIsIncludeSubOrg(orgEntry.getBoolean("isincludesuborg"));
                codeRuleInfo.getOrgEntry().add(orgEntryInfo);
            }
        }
        // 限制条件
        codeRuleInfo.setEnableCondition(codeRule.getString("filtercondition"));
        // 构建适用条件分录实体类
        DynamicObjectCollection conditionentry = codeRule.getDynamicObjectCollection("conditionentry");
        if (conditionentry != null && conditionentry.size() > 0) {
            for (DynamicObject conditionEntry : conditionentry) {
                // The info object is created first and is dropped unless both the property and its
                // value resolve.
                ConditionEntryInfo conditionEntryInfo = new ConditionEntryInfo();
                DynamicObject property = conditionEntry.getDynamicObject("property");
                if(property == null){
                	logger.error("引用的适用属性被删除, 编码规则ID:"+codeRuleInfo.getId());
                	continue;
                }
                conditionEntryInfo.setProperty(property.getString("number"));
                DynamicObject propertyvalue = conditionEntry.getDynamicObject("propertyvalue");
                // A missing value is logged with the same message as a missing property.
                if(propertyvalue == null){
                	logger.error("引用的适用属性被删除, 编码规则ID:"+codeRuleInfo.getId());
                	continue;
                }
                conditionEntryInfo.setPropertyValue(propertyvalue.getString("value"));
                codeRuleInfo.getConditionEntry().add(conditionEntryInfo);
            }
        }
        // 构建编码规则段分录实体类
        DynamicObjectCollection ruleentry = codeRule.getDynamicObjectCollection("ruleentry");
        if (ruleentry != null && ruleentry.size() > 0) {
            for (DynamicObject ruleEntry : ruleentry) {
                CodeRuleEntryInfo codeRuleEntryInfo = new CodeRuleEntryInfo();
                // Keys such as "attributeType" and "valueAtribute" must match the entity fields
                // exactly as written.
                codeRuleEntryInfo.setSeq(ruleEntry.getInt("seq"));
                codeRuleEntryInfo.setAttributeType(ruleEntry.getString("attributeType"));
                codeRuleEntryInfo.setValueAtribute(ruleEntry.getString("valueAtribute"));
                codeRuleEntryInfo.setAttUsingMode(ruleEntry.getString("attusingmode"));
                codeRuleEntryInfo.setLength(ruleEntry.getInt("length"));
                codeRuleEntryInfo.setCutstyle(ruleEntry.getBoolean("cutstyle"));
                codeRuleEntryInfo.setFormat(ruleEntry.getString("format"));
                codeRuleEntryInfo.setAddchar(ruleEntry.getString("addchar"));
                codeRuleEntryInfo.setAddstyle(ruleEntry.getBoolean("addstyle"));
                codeRuleEntryInfo.setInitial(ruleEntry.getLong("initial"));
                codeRuleEntryInfo.setStep(ruleEntry.getLong("step"));
                codeRuleEntryInfo.setIsSortItem(ruleEntry.getBoolean("isSortItem"));
                codeRuleEntryInfo.setIsSplitSign(ruleEntry.getBoolean("issplitsign"));
                codeRuleEntryInfo.setVisable(ruleEntry.getBoolean("isvisable"));
                // A null, empty or whitespace-only separator, such as " ", is stored as "".
                if(StringUtils.isBlank(ruleEntry.getString("splitsignentry"))){
                    codeRuleEntryInfo.setSplitSign("");
                }else {
                    codeRuleEntryInfo.setSplitSign(ruleEntry.getString("splitsignentry"));
                }
                // Segments are added in collection order; seq is copied but not used for sorting.
                codeRuleInfo.getRuleEntry().add(codeRuleEntryInfo);
            }
        }
        return codeRuleInfo;
    }

    
}
