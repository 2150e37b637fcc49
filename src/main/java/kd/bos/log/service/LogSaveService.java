/*
 * Each save method maps its input onto one new dynamic object per log and saves the batch with
 * SaveServiceHelper in a single call; saveToEs maps the same inputs onto plain maps and hands the
 * whole list to ElasticsearchService instead. The database paths share save(), which only the
 * entity name varies, and cut(), which bounds each description. LogConsumer is used only in
 * saveToEs, to build the display texts (user, org, app and object names) that the index documents
 * carry.
 */
package kd.bos.log.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.service.elasticsearch.ElasticsearchService;
import kd.bos.log.service.util.UserFormatCache;
import kd.bos.login.utils.log.OperateConfirmLog;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves the logs that LogConsumer does not keep in the operation-log entities: login logs, the logs of the
 * administrator users and operation-confirmation logs, each in an entity of its own.
 */
public class LogSaveService {
    private static final String ENTITY_LOGIN_LOG = "bos_log_login";
    private static final String ENTITY_SUPPERADMIN_LOG = "bos_log_supperadmin";
    private static final String ENTITY_AUTHOP_LOG = "bos_log_authop";
    private static final String ENTITY_OPERATION_LOG = "bos_log_operation_web";
    /**
     * cut() keeps the first 255 characters: a 300-character description is stored as characters 0
     * to 254.
     */
    private static final int DESCRIPTION_MAX_LEN = 255;

    public void saveAuthOpLog(OperateConfirmLog confirmLog) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_AUTHOP_LOG);
        obj.set("user", confirmLog.getUserID());
        // A confirmation without a time is saved with the time of saving.
        obj.set("optime", confirmLog.getOpTime() == null ? new Date() : confirmLog.getOpTime());
        obj.set("clientip", confirmLog.getClientIP());
        obj.set("opnamee", confirmLog.getOpName());
        obj.set("opdescriptione", cut(confirmLog.getOpDescription()));
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    public void saveLoginLog(List<AppLogInfo> logInfos) {
        save(ENTITY_LOGIN_LOG, logInfos);
    }

    /** An empty list saves nothing. */
    public void saveSupperAdminLog(List<AppLogInfo> logInfos) {
        save(ENTITY_SUPPERADMIN_LOG, logInfos);
    }

    /** One document a log in the index, with the names LogConsumer gives a log it saves in the database. */
    public void saveToEs(List<AppLogInfo> logInfos, String indexName) throws IOException {
        LogConsumer consumer = new LogConsumer();
        // Read once for the whole list; the LogConsumer object built for each log turns it into
        // the display name.
        String format = UserFormatCache.getUserFormat();
        List<Map<String, Object>> documents = new ArrayList<>(logInfos.size());
        for (AppLogInfo info : logInfos) {
            // Built only to read its display texts; it is not saved here.
            DynamicObject log = consumer.createLogInfoDynamicObject(ENTITY_OPERATION_LOG, format, info);
            // Users are looked up only for a positive id; for a null or zero id, account and
            // number stay null in the document.
            DynamicObject user = info.getUserID() != null && info.getUserID() > 0L
                    ? BusinessDataServiceHelper.loadSingleFromCache(info.getUserID(), "bos_user", "number,username") : null;
            Map<String, Object> document = new HashMap<>();
            // Epoch milliseconds, because the index mapping types opTime as long and search()
            // filters and sorts on it; a log without a time gets the time of saving.
            document.put("opTime", (info.getOpTime() == null ? new Date() : info.getOpTime()).getTime());
            document.put("userName", log.getString("username"));
            document.put("account", user == null ? null : user.getString("username"));
            document.put("number", user == null ? null : user.getString("number"));
            document.put("orgName", log.getString("orgname"));
            document.put("bizAppName", log.getString("bizappname"));
            document.put("bizObjName", log.getString("bizobjname"));
            document.put("opName", info.getOpName());
            document.put("opDescription", log.getString("opdescriptione"));
            document.put("clientType", info.getClientType());
            document.put("clientIp", info.getClientIP());
            document.put("clientName", info.getClientName());
            documents.add(document);
        }
        // All documents go in one bulk request; if any one fails, an IOException with the server's
        // failure message is thrown.
        ElasticsearchService.getInstance().save(indexName, documents);
    }

    private void save(String entityName, List<AppLogInfo> logInfos) {
        // Returning here keeps an empty batch from reaching SaveServiceHelper.
        if (logInfos.isEmpty()) {
            return;
        }
        DynamicObject[] objs = new DynamicObject[logInfos.size()];
        // Objects keep the order of the list.
        for (int i = 0; i < objs.length; i++) {
            AppLogInfo info = logInfos.get(i);
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
            obj.set("user", info.getUserID());
            obj.set("org", info.getOrgID());
            obj.set("bizapp", info.getBizAppID());
            obj.set("bizobj", info.getBizObjID());
            obj.set("optime", info.getOpTime());
            obj.set("clienttype", info.getClientType());
            obj.set("clientip", info.getClientIP());
            obj.set("clientnamee", info.getClientName());
            obj.set("opnamee", info.getOpName());
            obj.set("opdescriptione", cut(info.getOpDescription()));
            objs[i] = obj;
        }
        SaveServiceHelper.save(objs);
    }

    private static String cut(String text) {
        // Null, and texts of at most 255 characters, come back as they are.
        return text != null && text.length() > DESCRIPTION_MAX_LEN ? text.substring(0, DESCRIPTION_MAX_LEN) : text;
    }
}
