/*
 * Builds AppLogInfo operation-log records for code rules and writes them through an ILogService
 * that is resolved once for the class. Descriptions are filled from localized templates, prefixed
 * with a success or failure text when asked, stripped of a trailing ", " and cut to 250
 * characters. The buildAppLog overloads only set the application and business object ids and
 * ignore their name and description arguments, so the insert methods set those fields afterwards.
 */
package kd.bos.coderule.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 应用操作日志工具类
 *
 */
public class AppLogUtil {

    /**
     * Resolved at class initialization and shared by all static methods.
     */
    private static ILogService service = ServiceFactory.getService(ILogService.class);

    private static final String BOS_CODERULE = "bos-coderule";

    /**
     * These are instance fields, so each static method creates a new AppLogUtil to read them,
     * which loads the templates again. "%s" passes opName through unchanged.
     */
    private final String OPNAME_FORMAT = ResManager.loadKDString("%s", "AppLogUtil_0", BOS_CODERULE);
    /**
     * Takes three positional arguments: rule id, rule name and operation description.
     */
    private final String OPDESC_CODERULE_FORMAT = ResManager.loadKDString("编码规则ID:%1$s, 编码规则名称:%2$s, %3$s", "AppLogUtil_1", BOS_CODERULE);
    private static final String OPDESC_FORMAT = "%s";

    /**
     * opName and opDesc are not used; the application id is looked up from the form number.
     */
    public static AppLogInfo buildAppLog(String bizObjID, String opName, String opDesc) {

        AppLogInfo appLogInfo = new AppLogInfo();

        String bizAppId = BizAppServiceHelp.getAppIdByFormNum(bizObjID);
        appLogInfo.setBizAppID(bizAppId);
        appLogInfo.setBizObjID(bizObjID);
        return appLogInfo;
    }

    public static AppLogInfo buildAppLog(DynamicObject dynamicObject, String codeRuleId, String codeRuleName, String opName, String opDesc) {
        AppLogInfo appLogInfo = new AppLogInfo();
        // The business object id is the entity type name of the passed object, not the fixed value
        // returned by getBizObjId.
        String bizObjID = dynamicObject.getDataEntityType().getName();

        //获取业务信息
        String bizAppId = BizAppServiceHelp.getAppIdByFormNum(bizObjID);

        appLogInfo.setBizObjID(bizObjID);
        appLogInfo.setBizAppID(bizAppId);

        return appLogInfo;
    }
    
    public static AppLogInfo buildAppLog(DynamicObject dynamicObject, String codeRuleId, String codeRuleName, String opName, String opDesc, boolean isSuccess) {
        AppLogInfo appLogInfo = buildAppLog(dynamicObject, codeRuleId, codeRuleName, opName, opDesc);
        // Builds a complete record without writing it, for callers that collect records for
        // batchInsertAppLog.
        appLogInfo.setOpName(String.format(new AppLogUtil().OPNAME_FORMAT, opName));
        // Example: id "1", name "R", opDesc "" gives "编码规则ID:1, 编码规则名称:R, ", and removeComma trims
        // this to end at "R".
        String desc = removeComma(String.format(new AppLogUtil().OPDESC_CODERULE_FORMAT, codeRuleId, codeRuleName, opDesc));
		String descResult = ResManager.loadKDString("操作成功", "AppLogUtil_6", BOS_CODERULE) + "," + desc;
		if(!isSuccess) {
			descResult = ResManager.loadKDString("操作失败", "AppLogUtil_7", BOS_CODERULE) + "," + desc;
        }
		// The limit is applied after the prefix is added, so the prefix is kept and the rule text
		// is what gets cut.
		appLogInfo.setOpDescription(limitLength(descResult));
        return appLogInfo;
    }
    
    public static void batchInsertAppLog(List<AppLogInfo> appLogInfos) {
    	// A null or empty list returns without calling the service.
    	if(CollectionUtils.isEmpty(appLogInfos)) {
    		return;
    	}
    	service.addBatchLog(appLogInfos);
    }
    
    public static void insertAppLog(DynamicObject dynamicObject, String codeRuleId, String codeRuleName, String opName, String opDesc, boolean isSuccess) {
    	AppLogInfo appLogInfo = buildAppLog(dynamicObject, codeRuleId, codeRuleName, opName, opDesc);
        appLogInfo.setOpName(String.format(new AppLogUtil().OPNAME_FORMAT, opName));
        String desc = removeComma(String.format(new AppLogUtil().OPDESC_CODERULE_FORMAT, codeRuleId, codeRuleName, opDesc));
        String descResult = ResManager.loadKDString("操作成功", "AppLogUtil_6", BOS_CODERULE) + "," + desc;
        if(!isSuccess) {
        	descResult = ResManager.loadKDString("操作失败", "AppLogUtil_7", BOS_CODERULE) + "," + desc;
        }
        appLogInfo.setOpDescription(limitLength(descResult));
        service.addLog(appLogInfo);
    }

    public static void insertAppLog(DynamicObject dynamicObject, String codeRuleId, String codeRuleName, String opName, String opDesc) {
        AppLogInfo appLogInfo = buildAppLog(dynamicObject, codeRuleId, codeRuleName, opName, opDesc);
        appLogInfo.setOpName(String.format(new AppLogUtil().OPNAME_FORMAT, opName));
        String desc = removeComma(String.format(new AppLogUtil().OPDESC_CODERULE_FORMAT, codeRuleId, codeRuleName, opDesc));
        // Unlike the overload with isSuccess, this description has no success or failure prefix.
        appLogInfo.setOpDescription(limitLength(desc));
        service.addLog(appLogInfo);
    }

    /**
     * Ignores its argument and always returns "bos_coderule".
     */
    public static String getBizObjId(DynamicObject dynamicObject) {
        return "bos_coderule";
    }

    public static void insertAppLog(DynamicObject dynamicObject, String opName, String opDesc) {
        String bizObjID = getBizObjId(dynamicObject);
        insertAppLog(bizObjID, opName, opDesc);
    }

    public static void insertAppLog(String bizObjID, String opName, String opDesc) {
        AppLogInfo appLogInfo = buildAppLog(bizObjID, opName, opDesc);
        appLogInfo.setOpName(String.format(new AppLogUtil().OPNAME_FORMAT, opName));
        // String.format turns a null opDesc into the text "null".
        appLogInfo.setOpDescription(limitLength(String.format(OPDESC_FORMAT, opDesc)));

        service.addLog(appLogInfo);
    }

    private static String limitLength(String desc) {
        // Null or empty text is returned as is; a 251-character text keeps its first 250
        // characters.
        if (StringUtils.isNotEmpty(desc) && desc.length() > 250) {
            desc = desc.substring(0, 250);
        }
        return desc;
    }

    private static String removeComma(String desc) {
        // Only one trailing ", " is removed, which happens when the last template argument is
        // empty.
        if (desc.endsWith(", ")) {
            desc = desc.substring(0, desc.length() - 2);
        }

        return desc;
    }

    /**
     * A null, empty or "_split_" sort item gives the number-only message; otherwise the sort item
     * is converted by CommonUtil.convertSortItem and shown before the number.
     */
    public static String noDisplayEmptySortItem(String sortItemValue, String serial) {
        if ((sortItemValue != null)
                && !"".equals(sortItemValue)) {
            if (!"_split_".equals(sortItemValue)) {
                return String.format(ResManager.loadKDString("依据:%1$s, 号码:%2$s", "AppLogUtil_3", BOS_CODERULE
                            ),
                        CommonUtil.convertSortItem(sortItemValue), serial);
            }
        }
        return String.format(ResManager.loadKDString("号码:%s", "AppLogUtil_2", BOS_CODERULE),
                serial);
    }

    /**
     * Chooses between the two templates by the same sort-item rule as the other overload, showing
     * the number before and after the change.
     */
    public static String noDisplayEmptySortItem(String sortItemValue, String oldValue, String newValue) {
        if ((sortItemValue != null)
                && !"".equals(sortItemValue)) {
            if (!"_split_".equals(sortItemValue)) {
                return String.format(ResManager.loadKDString("依据:%1$s, 修改前号码:%2$s, 修改后号码%3$s", "AppLogUtil_5",
                                BOS_CODERULE), CommonUtil.convertSortItem(sortItemValue), oldValue,
                        newValue);
            }
        }
        return String.format(ResManager.loadKDString("修改前号码:%1$s, 修改后号码:%2$s", "AppLogUtil_4", BOS_CODERULE), oldValue,
                newValue);
    }
}
