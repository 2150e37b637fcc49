/*
 * Consumes log messages from the message queue and stores them either as log entities in the
 * database or through the Elasticsearch path of LogSaveService. onMessage sorts the body by type.
 * Operation-confirm logs and login logs are handed to LogSaveService as they are. Other
 * application logs are split into admin, web/mobile and other-client groups, turned into entity
 * objects by createLogInfoDynamicObject and saved through saveLogEntity. Lists over 1000 records
 * are saved in chunks, and a chunk that fails with an SQL error is retried one record per
 * transaction. A tenant switch decides whether each non-admin record is also copied to the old log
 * entity.
 */
package kd.bos.log.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.service.util.EsPropertiesUtils;
import kd.bos.log.service.util.LocaleValueUtils;
import kd.bos.log.service.util.UserFormatCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.log.OperateConfirmLog;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * mq消费者 批量保存日志
 */
public class LogConsumer implements MessageConsumer {
    /**
     * When the old-log switch is on, every non-admin record is also written here, besides its web
     * or other entity.
     */
    private static String ENTITY_OLD_LOG_OPERATION = "bos_log_operation"; // 原来的日志实体 保留
    private static String ENTITY_LOG_OPERATION = "bos_log_operation_web"; // 新的日志实体
    /**
     * Chosen by isOtherLog for any client type other than exactly "web" or "mobile".
     */
    private static String ENTITY_LOG_OPERATION_OTHER = "bos_log_operation_other"; // 非web和mobile客户端
    private static final String PROPERTY_USER = "user"; //用户

    private static final String PROPERTY_BIZ_APP = "bizapp"; // 应用ID

    private static final String PROPERTY_BIZ_OBJ = "bizobj"; // 业务对象

    private static final String PROPERTY_ORG = "org"; // 组织

    private static final String PROPERTY_OP_TIME = "optime"; // 操作时间

    private static final String PROPERTY_CLIENT_TYPE = "clienttype"; // 客户端类型

    private static final String PROPERTY_CLIENT_IP = "clientip"; // 客户端IP

    private static final String PROPERTY_CLIENT_NAME = "clientnamee"; // 登录名

    private static final String PROPERTY_OP_NAME = "opnamee"; // 操作名

    /**
     * Tenant property read by isOpenOldLog; only the exact text "true" turns the old-log copy on.
     */
    private static final String BOS_SVC_LOG_OPEN_OLD = "bos.svc.log.open.old";

    private static final String PROPERTY_OP_DESCRIPTION = "opdescriptione"; // 描述

    private static final String PROPERTY_OP_MODIFYBILLID = "modifybillid"; // 修改单据ID

    private static final String PROPERTY_OP_MODIFYBILLNO = "modifybillno"; // 修改单据编号

    private static final String PROPERTY_OP_MODIFYCONTENT = "modifycontent"; // 修改内容

    private static final String PROPERTY_OP_MODIFYCONTENTTAG = "modifyContent_tag"; // 修改内容 字段的原值 、新值

    private static final String PROPERTY_OP_MODIFYFIELDS = "modifyfields"; // 修改内容 修改的字段标签

    /**
     * Client IPs longer than this are cut to their first 50 characters by shortIpAddr before any
     * entity is built.
     */
    private static final Integer IP_ADDR_MAX_LEN = 50;

    private static Log logger = LogFactory.getLog(LogConsumer.class);


    /**
     * Target fields for the names resolved in createLogInfoDynamicObject, stored beside the raw
     * IDs.
     */
    private final String USERNAME_KEY = "username";
    private final String APP_KEY = "bizappname";
    private final String OBJ_KEY = "bizobjname";
    private final String ORG_KEY = "orgname";
    /**
     * Columns loaded from the cache for business objects and organizations; only name is read
     * afterwards.
     */
    private static final String COLUMN_KEY = "id,name";
    /**
     * Lists longer than this are saved in chunks of this size by saveLogEntity.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * User IDs whose records go to saveSupperAdminLog instead of the log entities; compared as
     * strings with the toString of the Long user ID.
     */
    private static List<String> ADMINID_LIST = Arrays.asList("1", "2", "3");

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        List<AppLogInfo> logInfos = new ArrayList<>();
        //操作确认日志
        if (body instanceof OperateConfirmLog) {
            // Confirm logs are saved and acked on their own, without the ES check or entity
            // mapping below.
            LogSaveService logSaveService = new LogSaveService();
            logSaveService.saveAuthOpLog((OperateConfirmLog) body);
            acker.ack(messageId);
            return;
        } else if (body instanceof AppLogInfo) {
            logInfos.add((AppLogInfo) body);
        } else if (body instanceof List) {
            // The list is cast without checking its element types; the code below reads its
            // elements as AppLogInfo.
            logInfos = (List) body;
        } else {
            // Any other body type is only logged and then acked, so it is dropped without being
            // stored.
            logger.info("\u4f20\u5165\u53c2\u6570\u7c7b\u578b\u4e0d\u662f\u65e5\u5fd7\u4fe1\u606f\uff01");
            acker.ack(messageId);
            return;
        }

        if (CollectionUtils.isNotEmpty(logInfos)) { //未部署ES或带修改单据ID时直接入库，否则写入ES
            // Only the first record is inspected: its log type and modify-bill ID decide the path
            // for the whole batch.
            AppLogInfo logInfo = logInfos.get(0);
            LogSaveService logSaveService = new LogSaveService();
            //登录日志

            if (logInfo.getLogType() == 1) {
                // Log type 1 marks login logs, which LogSaveService saves as a whole list.
                logSaveService.saveLoginLog(logInfos);
                acker.ack(messageId);
            } else {
                // item1 tells whether ES is in use for the tenant and item2 carries the index
                // value passed to saveToEs.
                Tuple<Boolean, String> deployEs = hasDeployedEs();

                //判断当前租户有没有部署es
                if (!StringUtils.isEmpty(logInfo.getModifyBillID()) || !deployEs.item1) {
                    List<DynamicObject> logObjs = new ArrayList<>(logInfos.size());
                    // The user display format is read once per batch and reused for every record's
                    // user name.
                    String format = UserFormatCache.getUserFormat();
                    List<AppLogInfo> adminLogInfos = new ArrayList<>(8);
                    List<DynamicObject> otherLogObjs = new ArrayList<>(1000);
                    List<DynamicObject> oldLogObjs = new ArrayList<>(1000);
                    boolean openFlag = isOpenOldLog();
                    for (AppLogInfo appLogInfo : logInfos) {
                        //长度截取
                        shortIpAddr(appLogInfo);
                        // Admin records skip every entity, the old one included, and are kept for
                        // saveSupperAdminLog.
                        if (isAdminLog(appLogInfo)) {
                            adminLogInfos.add(appLogInfo);
                            continue;
                        }
                        // With the switch on, a record is written twice: once to the old entity
                        // and once to the web or other entity.
                        if (openFlag) {
                            DynamicObject appLogObj = createLogInfoDynamicObject(ENTITY_OLD_LOG_OPERATION, format, appLogInfo);
                            oldLogObjs.add(appLogObj);
                        }

                        if (isOtherLog(appLogInfo)) {
                            DynamicObject appLogObj = createLogInfoDynamicObject(ENTITY_LOG_OPERATION_OTHER, format, appLogInfo);
                            otherLogObjs.add(appLogObj);
                            continue;
                        }
                        DynamicObject appLogObj = createLogInfoDynamicObject(ENTITY_LOG_OPERATION, format, appLogInfo);
                        logObjs.add(appLogObj);
                    }
                    // The lists are saved in the order old, web, other; saveLogEntity denies the
                    // message itself, so only the ack is left here.
                    boolean saved = true;
                    if (openFlag) {
                        // 旧的入库
                        saved = saveLogEntity(oldLogObjs, acker, messageId);
                    }
                    saved = saved && saveLogEntity(logObjs, acker, messageId);
                    saved = saved && saveLogEntity(otherLogObjs, acker, messageId);
                    // A failed save has denied the message: nothing more is saved and it is not acked.
                    if (saved) {
                        // Admin records are saved only after all entity lists succeeded, and
                        // before the ack.
                        logSaveService.saveSupperAdminLog(adminLogInfos);
                        acker.ack(messageId);
                    }
                } else {
                    try {
                        // The ES path writes the whole batch, admin records and long IPs included,
                        // since the loop above is skipped.
                        logSaveService.saveToEs(logInfos,deployEs.item2);
                        acker.ack(messageId);
                    } catch (Exception e) {
                        logger.error("\u6d88\u606f\u65e5\u5fd7\u5199\u5165Elasticsearch \u5f02\u5e38", e);
                        // A failed ES write denies the message instead of acking it.
                        acker.deny(messageId);
                    }
                }
            }
        } else {
            // An empty list is acked with nothing saved.
            acker.ack(messageId);
        }
    }

    /**
     * Cuts the IP in place on the AppLogInfo, so the shortened value is what the entity receives;
     * for example a 70-character IP text keeps its first 50 characters.
     */
    private void shortIpAddr(AppLogInfo appLogInfo) {
        String ipAddr = appLogInfo.getClientIP();
        if (ipAddr != null && ipAddr.length() > IP_ADDR_MAX_LEN) {
            String newIpAddr = ipAddr.substring(0, IP_ADDR_MAX_LEN);
            appLogInfo.setClientIP(newIpAddr);
        }
    }

    /**
     * An empty list does nothing. Up to 1000 records are saved in one required transaction. Larger
     * lists go through batchInsertWithDowngrade in chunks of BATCH_SIZE, each in its own new
     * transaction. For example, 2500 records are saved as 1000, 1000 and 500. A failed save (or a
     * chunk that batchInsertWithDowngrade could not save) denies the message and returns false.
     */
    private boolean saveLogEntity(List<DynamicObject> logObjs, MessageAcker acker, String messageId) {
        if (!logObjs.isEmpty()) {
            if (logObjs.size() > BATCH_SIZE) { //批量插入
                List<DynamicObject> dataBuffer = new ArrayList<>(BATCH_SIZE);
                for (DynamicObject logObj : logObjs) {
                    dataBuffer.add(logObj);
                    // The buffer is flushed each time it reaches 1000, and the remainder after the
                    // loop; a list of exactly 1000 never reaches this branch.
                    if (dataBuffer.size() >= BATCH_SIZE) {
                        if (!batchInsertWithDowngrade(dataBuffer.toArray(new DynamicObject[0]))) {
                            acker.deny(messageId);
                            return false;
                        }
                        dataBuffer.clear();
                    }
                }
                if (!dataBuffer.isEmpty()) {
                    if (!batchInsertWithDowngrade(dataBuffer.toArray(new DynamicObject[0]))) {
                        acker.deny(messageId);
                        return false;
                    }
                    dataBuffer.clear();
                }
            } else {
                DynamicObject[] dataEntities = logObjs.toArray(new DynamicObject[0]);
                // The single save runs under a TX.beginRequired handle; a thrown save marks it for
                // rollback before the message is denied.
                try (TXHandle h = TX.beginRequired()) {
                    try {
                        SaveServiceHelper.save(dataEntities);
                    } catch (Exception e1) {
                        h.markRollback();
                        acker.deny(messageId);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds one log record of the given entity, copying the IDs and resolving user, app, object
     * and org names into the name fields; each lookup has its own try, so a failure leaves only
     * that name unset.
     */
    DynamicObject createLogInfoDynamicObject(String entityName, String format, AppLogInfo appLogInfo) {
        DynamicObject appLogObj = BusinessDataServiceHelper.newDynamicObject(entityName);
        appLogObj.set(PROPERTY_USER, appLogInfo.getUserID());
        //用户缓存里取
        try {
            // A null user ID fails on unboxing here; the outer catch logs it and the user name
            // stays unset.
            if (appLogInfo.getUserID() > 0L) {
                // The format lists user columns joined by '+'; for example a format "a+b" loads
                // columns "a,b" and gives "A B" for values A and B.
                String[] columns = format.split("\\+");
                DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getUserID(), "bos_user",
                        org.apache.commons.lang3.StringUtils.join(columns, ","));
                if (null != user) {
                    StringBuilder opUser = new StringBuilder();
                    for (String column : columns) {
                        try {
                            String value = LocaleValueUtils.getName(user, column);
                            if (value != null) {
                                opUser.append(value);
                            }
                            // The space is added even when a value is null, and the final trim
                            // removes outer spaces, so null then "B" gives "B"; a column that
                            // throws adds neither.
                            opUser.append(" ");
                        } catch (Exception e) {
                            logger.error(e);
                        }
                    }
                    appLogObj.set(USERNAME_KEY, opUser.toString().trim());
                } else {
                    appLogObj.set(USERNAME_KEY, ResManager.loadKDString("\u7528\u6237\u540d\u4e0d\u5b58\u5728", "LogConsumer_0", "bos-mservice-log"));
                }
            } else {
                // A user ID of 0 is unknown, -1 anonymous and any other below 0 empty.
                if (0L == appLogInfo.getUserID()) {
                    appLogObj.set(USERNAME_KEY, ResManager.loadKDString("\u672a\u77e5\u7528\u6237", "LogConsumer_1", "bos-mservice-log"));
                } else if (-1L == appLogInfo.getUserID()) {
                    appLogObj.set(USERNAME_KEY, ResManager.loadKDString("\u533f\u540d\u7528\u6237", "LogConsumer_2", "bos-mservice-log"));
                } else {
                    appLogObj.set(USERNAME_KEY, ResManager.loadKDString("\u7a7a\u7528\u6237", "LogConsumer_3", "bos-mservice-log"));
                }

            }
        } catch (Exception e) {
            logger.error(e);
        }

        // The raw app ID is stored even when its name cannot be resolved; an exception from the
        // lookup is ignored and leaves the app name unset.
        appLogObj.set(PROPERTY_BIZ_APP, appLogInfo.getBizAppID());
        try {
            if (StringUtils.isNotEmpty(appLogInfo.getBizAppID())) {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appLogInfo.getBizAppID());
                if (null != appInfo) {
                    appLogObj.set(APP_KEY, appInfo.getName());
                } else {
                    appLogObj.set(APP_KEY, ResManager.loadKDString("\u5e94\u7528\u540d\u4e0d\u5b58\u5728", "LogConsumer_4", "bos-mservice-log"));
                }
            } else {
                appLogObj.set(APP_KEY, ResManager.loadKDString("\u7a7a\u5e94\u7528", "LogConsumer_5", "bos-mservice-log"));
            }
        } catch (Exception e) {
        }

        appLogObj.set(PROPERTY_BIZ_OBJ, appLogInfo.getBizObjID());
        try {
            if (StringUtils.isNotEmpty(appLogInfo.getBizObjID())) {
                // Business object names come from the cached bos_objecttype record.
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getBizObjID(), "bos_objecttype", COLUMN_KEY);
                if (null != obj) {
                    appLogObj.set(OBJ_KEY, LocaleValueUtils.getName(obj, "name"));
                } else {
                    appLogObj.set(OBJ_KEY, ResManager.loadKDString("\u5bf9\u8c61\u540d\u4e0d\u5b58\u5728", "LogConsumer_6", "bos-mservice-log"));
                }
            } else {
                appLogObj.set(OBJ_KEY, ResManager.loadKDString("\u7a7a\u5bf9\u8c61", "LogConsumer_7", "bos-mservice-log"));
            }
        } catch (Exception e) {
        }

        appLogObj.set(PROPERTY_ORG, appLogInfo.getOrgID());
        try {
            // Org IDs follow the same rule as user IDs: above 0 they are loaded, while 0, -1 and
            // other negatives get fixed texts; a null ID fails here and is ignored.
            if (appLogInfo.getOrgID() > 0L) {
                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getOrgID(), "bos_org", COLUMN_KEY);
                if (null != org) {
                    appLogObj.set(ORG_KEY, LocaleValueUtils.getName(org, "name"));
                } else {
                    appLogObj.set(ORG_KEY, ResManager.loadKDString("\u7ec4\u7ec7\u540d\u4e0d\u5b58\u5728", "LogConsumer_8", "bos-mservice-log"));
                }
            } else {
                if (0L == appLogInfo.getOrgID()) {
                    appLogObj.set(ORG_KEY, ResManager.loadKDString("\u672a\u77e5\u7ec4\u7ec7", "LogConsumer_9", "bos-mservice-log"));
                } else if (-1L == appLogInfo.getOrgID()) {
                    appLogObj.set(ORG_KEY, ResManager.loadKDString("\u533f\u540d\u7ec4\u7ec7", "LogConsumer_10", "bos-mservice-log"));
                } else {
                    appLogObj.set(ORG_KEY, ResManager.loadKDString("\u7a7a\u7ec4\u7ec7", "LogConsumer_11", "bos-mservice-log"));
                }
            }
        } catch (Exception e) {
        }

        appLogObj.set(PROPERTY_OP_TIME, appLogInfo.getOpTime());

        appLogObj.set(PROPERTY_CLIENT_TYPE, appLogInfo.getClientType());

        appLogObj.set(PROPERTY_CLIENT_IP, appLogInfo.getClientIP());

        appLogObj.set(PROPERTY_CLIENT_NAME, appLogInfo.getClientName());

        appLogObj.set(PROPERTY_OP_NAME, appLogInfo.getOpName());
        // Descriptions longer than 255 characters keep their first 255; an empty or null
        // description leaves the field unset.
        if (StringUtils.isNotEmpty(appLogInfo.getOpDescription())) {
            appLogObj.set(PROPERTY_OP_DESCRIPTION, appLogInfo.getOpDescription().length() > 255
                    ? appLogInfo.getOpDescription().substring(0, 255) : appLogInfo.getOpDescription());
        }

        appLogObj.set(PROPERTY_OP_MODIFYBILLID, appLogInfo.getModifyBillID());
        appLogObj.set(PROPERTY_OP_MODIFYBILLNO, appLogInfo.getModifyBillNo());
        appLogObj.set(PROPERTY_OP_MODIFYCONTENTTAG, appLogInfo.getModifyContentTag());
        appLogObj.set(PROPERTY_OP_MODIFYFIELDS, appLogInfo.getModifyFields());
        return appLogObj;
    }


    /**
     * Saves one chunk in a new transaction, rolled back if it fails. If the failure's cause mentions
     * SQLException, the records are retried one at a time so that one bad row does not drop the
     * chunk. Other failures, a null cause among them, save nothing and return false.
     */
    private boolean batchInsertWithDowngrade(DynamicObject[] data) {
        try {
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(data);
                } catch (Exception e1) {
                    h.markRollback();
                    // Rethrowing after markRollback lets the outer catch choose between retry and
                    // failure once the handle is closed.
                    throw e1;
                }
            }
        } catch (Exception e) {
            // SQL异常时降级为逐条保存
            if (e.getCause() != null && e.getCause().toString().contains("java.sql.SQLException")) {
                // insertOne catches its own errors, so after this loop the chunk counts as saved
                // whatever happened to each record.
                for (DynamicObject record : data) {
                    try {
                        insertOne(record);
                    } catch (Exception e1) {
                    }
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves one record in its own new transaction, so a failing record does not roll back the
     * others; any failure is ignored.
     */
    private void insertOne(DynamicObject record) {
        try {
            try (TXHandle h = TX.requiresNew()) { //单条记录在独立的新事务中保存
                SaveServiceHelper.save(new DynamicObject[]{record});
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Read once per batch in onMessage; a missing request context or a failed property read is
     * logged and counts as off.
     */
    private boolean isOpenOldLog() {
        try {
            String tenantId = RequestContext.get().getTenantId();
            String isOpenOldLog = SystemPropertyUtils.getProptyByTenant(BOS_SVC_LOG_OPEN_OLD, tenantId);
            logger.info("\u5224\u65ad\u5f53\u524d\u7528\u6237\u7684\u79df\u6237\u662f\u5426\u5f00\u542f\u8001\u65e5\u5fd7\u529f\u80fd tenantId {} BOS_SVC_LOG_OPEN_OLD \u53c2\u6570 {}", tenantId, isOpenOldLog);
            if ("true".equals(isOpenOldLog)) {
                return true;
            }
        } catch (Exception ex) {
            logger.error("\u5224\u65ad\u5f53\u524d\u7528\u6237\u7684\u79df\u6237\u662f\u5426\u5f00\u542f\u8001\u65e5\u5fd7\u529f\u80fd\u5931\u8d25 {}", ex.getMessage());
        }
        return false;
    }

    /**
     * Returns true with an index value only when the tenant has ES properties and the log database
     * holds a row with status 1, taking the newest by creation time; a query error is logged and
     * gives false with null.
     */
    private Tuple<Boolean, String> hasDeployedEs() {
        JSONObject properties = EsPropertiesUtils.getTenantEsProperties();
        if (properties != null && properties.size() > 0) {
            String sql = "select top 1,0 fid,fname from t_log_index where fstatus='1' order by fcreatetime desc";
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql)) {
                if (!dataSet.isEmpty()) {
                    Row row = dataSet.next();
                    // Column index 1 of the row becomes item2, which onMessage hands to saveToEs.
                    return new Tuple<Boolean, String>(true, row.getString(1));
                }
            } catch (Exception e) {
                logger.error("\u67e5\u8be2\u7d22\u5f15\u5143\u6570\u636e\u4fe1\u606f\u5931\u8d25", e);
                return new Tuple<Boolean, String>(false, null);
            }
        }

        return new Tuple<Boolean, String>(false, null);
    }

    /**
     * An empty property means false; otherwise Boolean.parseBoolean applies, so any text but a
     * case-insensitive "true" is false.
     */
    private static Boolean enableUserLogIsolation() {
        String flag = SystemPropertyUtils.getProptyByTenant("enable_userlog_isolation", RequestContext.get().getTenantId());
        if (StringUtils.isEmpty(flag)) {
            return false;
        } else {
            return Boolean.parseBoolean(flag);
        }
    }

    /**
     * Records with a modify-bill ID are never treated as admin, so bill edits by these users still
     * reach the log entities.
     */
    private static Boolean isAdminLog(AppLogInfo appLogInfo) {
        Boolean flag = false;
        if (StringUtils.isNotEmpty(appLogInfo.getModifyBillID())) {
            return flag;
        }
        if (null != appLogInfo.getUserID()) {
            if (ADMINID_LIST.contains(appLogInfo.getUserID().toString())) {
                flag = true;
            }
        }
        return flag;

    }

    private static Boolean isOtherLog(AppLogInfo appLogInfo) {
        // The comparison is exact and case-sensitive; a null or empty client type counts as other.
        if (!"web".equals(appLogInfo.getClientType()) && !"mobile".equals(appLogInfo.getClientType())) {

            return true;
        }
        return false;
    }


}
