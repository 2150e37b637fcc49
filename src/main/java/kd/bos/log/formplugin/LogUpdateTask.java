/*
 * Upgrades business operation logs in two stages, keeping progress in a distributed cache under
 * keys scoped to the current tenant and account. run() first records the start time in
 * T_LOG_APPSETTING. Unless the cached step says pre-processing already finished, it then copies
 * every T_LOG_APP row, joined with its T_LOG_APP_L language rows, into T_LOG_ARCHIVE, filling
 * user, app, object and org names from per-locale maps read from the base and meta databases. Next
 * it copies archive rows inside the retention window back into T_LOG_APP, retrying up to nine
 * times, and marks the upgrade finished in the cache and the settings table. All inserts go
 * through the shared writeRecordSql, and a batch that fails with an SQL error is rewritten one row
 * at a time, skipping rows that still fail. syncBakData separately copies T_LOG_APP_BAK into
 * T_LOG_APP by column name, using the same name lookup.
 */
package kd.bos.log.formplugin;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.redis.RedisSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.QueryTimeout;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-run state in plain fields without locking: syncCount, currentStep and writeRecordSql
 * are shared by all methods, and writeRecordSql decides which table batchInsert,
 * batchInsertWithDowngrade and insertOne write to.
 */
public class LogUpdateTask implements Runnable{

    private static final Log logger =  LogFactory.getLog(LogUpdateTask.class);

    /**
     * Target column order for inserts into both T_LOG_ARCHIVE and T_LOG_APP; records are built by
     * index against it. Positions 0-10 and 15-19 match the positions of the pre() query, while
     * 11-14 hold the resolved user, app, object and org names. post() copies archive rows back by
     * position because both tables take this same order.
     */
    private static final String[] COLUMN = new String[]{
            "FID",
            "FUSERID",
            "FBIZAPPID",
            "FORGID",
            "FBIZOBJID",
            "FCLIENTIP",
            "FCLIENTTYPE",
            "FOPTIME",
            "FOPNAMEE",
            "FOPDESCRIPTIONE",
            "FCLIENTNAMEE",
            "FUSERNAME",
            "FBIZAPPNAME",
            "FBIZOBJNAME",
            "FORGNAME",
            "FMODIFYBILLID",
            "FMODIFYCONTENT",
            "FMODIFYCONTENT_TAG",
            "FMODIFYFIELDS",
            "FMODIFYBILLNO"
    };

    /**
     * Table filled by pre() and read back by post().
     */
    private static final String TABLE = "T_LOG_ARCHIVE";

    /** The user, org, app and object names of each language, read into the name maps (dataSetToMap). */
    public static final String USER_NAME_SQL =
            "SELECT G.FId \"user.id\", CASE WHEN B.ftruename IS NULL THEN G.ftruename WHEN B.ftruename = '' THEN G.ftruename WHEN B.ftruename = ' ' THEN G.ftruename ELSE B.ftruename END \"user.name\" ,B.FLOCALEID \"localeid\" FROM t_SEC_User G LEFT JOIN t_SEC_User_L B ON B.FId=G.FId";
    /**
     * Like the user query, falls back to the base-table name when the localized name is null,
     * empty or a single space. Each name query returns id, name and locale as its first three
     * columns because dataSetToMap reads them by position.
     */
    public static final String ORG_NAME_SQL =
            "SELECT H.FId \"org.id\", CASE WHEN E.FName IS NULL THEN H.FName WHEN E.FName = '' THEN H.FName WHEN E.FName = ' ' THEN H.FName ELSE E.FName END \"org.name\",E.FLOCALEID FROM t_ORG_ORG H LEFT JOIN t_ORG_ORG_L E ON E.FId=H.FId";
    /**
     * Reads only the localized app table, so an app appears once per language row and has no
     * base-table fallback.
     */
    public static final String APP_NAME_SQL =
            "SELECT C.FId \"bizapp.id\", C.fname \"bizapp.name\",C.FLOCALEID FROM t_meta_bizapp_L C";
    /**
     * Keys objects by form number rather than an id, so it matches log rows whose FBIZOBJID holds
     * that same value.
     */
    public static final String OBJ_NAME_SQL =
            "SELECT D.FNumber \"bizobj.id\", D.fname \"bizobj.name\",D.FLOCALEID FROM t_meta_formdesign_L D";

    /**
     * Insert statement built by calcWriteRecordSql; pre() points it at T_LOG_ARCHIVE, while post()
     * and syncBakData() point it at T_LOG_APP, so it must be set before any batch insert runs.
     */
    private String writeRecordSql;

    /**
     * Rows written by the current copy. It is only logged, and run() resets it before post(),
     * while the cached counters carry progress across runs.
     */
    private int syncCount = 0;

    /**
     * Distributed cache holding progress counters and status, read and written with
     * getLogCacheKeyPrefix() plus one of the key constants below.
     */
    private RedisSessionlessCache cache;

    /**
     * Each key below is used only after getLogCacheKeyPrefix(), so progress is kept per tenant and
     * account.
     */
    private static final String PREFIX = "bos-base-log-";

    /**
     * Row count of the pre() query, set before copying starts.
     */
    public static final String TOTAL_SYNC_COUNT_CACHE_KEY = PREFIX + "total-sync-count";

    /**
     * Rows that pre() or syncBakData() have written so far; set against the total, it gives copy
     * progress.
     */
    public static final String SYNC_COUNT_CACHE_KEY = PREFIX + "sync-count";

    /**
     * Overall outcome: run() stores the value of FINISH or FAILED here.
     */
    public static final String UPGRADING_CACHE_KEY = PREFIX + "upgrading";

    /**
     * Stage reached; pre() writes PRE_FINISH's value here, and run() reads it to decide whether to
     * skip pre().
     */
    public static final String STEP_CACHE_KEY = PREFIX + "step";

    /**
     * Rows post() will copy back, set from its count query on each attempt.
     */
    public static final String TOTAL_DUMP_COUNT_CACHE_KEY = PREFIX + "total-dump-count";

    /**
     * Rows post() has copied back; reset to "0" when an attempt fails.
     */
    public static final String DUMP_COUNT_CACHE_KEY = PREFIX + "dump-count";

    /**
     * Stack trace of the exception that ended run().
     */
    public static final String FAILED_MESSAGE_KEY = PREFIX + "failed-message";

    /**
     * Starts at UPGRADING and only moves forward: run() may raise it from the cache, pre() sets
     * PRE_FINISH, and run() sets FINISH after post() succeeds.
     */
    private UpgradeStatusEnum currentStep = UpgradeStatusEnum.UPGRADING;

    public LogUpdateTask(){
        // Opens the "bos_log_sync" cache region and keeps it as a RedisSessionlessCache, the type
        // that every cache call in this class goes through.
        this.cache = (RedisSessionlessCache)CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bos_log_sync",new DistributeCacheHAPolicy(true,true));
    }

    /**
     * Status codes stored as strings in the cache and in FUPGRADESTATUS. The codes are not in
     * stage order (FINISH is "1" and PRE_FINISH is "2"), so they are compared by equality, not
     * numerically.
     */
    public enum UpgradeStatusEnum{
        /**
         * 升级中
         */
        UPGRADING("0"),
        /**
         * 预处理已经结束
         */
        PRE_FINISH("2"),
        /**
         * 升级成功
         */
        FINISH("1"),
        /**
         * 升级失败
         */
        FAILED("-1");

        private String value;

        UpgradeStatusEnum(String value){
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Stages run in a fixed order: start time, step recovery, optional pre(), post() with retries,
     * then final status. Any exception ends the run and is stored in the cache together with
     * FAILED; it is not rethrown, so the caller sees no failure.
     */
    @Override
    public void run() {
        // The start time is saved first because post() later deletes T_LOG_APP rows older than it;
        // on a rerun the saved time is kept.
        try {
            //保存开始升级时的时间
            saveUpgradeStartTime();
            // Used only for the elapsed-time log line.
            long startTime = System.currentTimeMillis();
            /*
             *  1、第一步预处理，先从T_log_app 全量插入数据到t_log_archive 表
             *  2、不用管 t_log_archive数据多大，挨个读数据，批量插入
             *
             * */
            //判断缓存中有无step步骤字段，没有则初始化默认缓存，或者读取上一次缓存的进度和状态
            if(cache.contains(getLogCacheKeyPrefix()+STEP_CACHE_KEY)){
                // A cached "2" or "1" skips pre() on this run; any other value leaves currentStep
                // at UPGRADING, and pre() runs from the start.
                String status = cache.get(getLogCacheKeyPrefix()+STEP_CACHE_KEY);
                if(UpgradeStatusEnum.PRE_FINISH.getValue().equals(status)){
                    currentStep = UpgradeStatusEnum.PRE_FINISH;
                }else if(UpgradeStatusEnum.FINISH.getValue().equals(status)){
                    currentStep = UpgradeStatusEnum.FINISH;
                }
            }
            // Adding 0 creates the counter if it is missing and leaves an existing count
            // untouched, so progress carries across reruns once pre-processing has finished.
            cache.incrBy(getLogCacheKeyPrefix()+SYNC_COUNT_CACHE_KEY,0);
            //执行预处理步骤
            if(UpgradeStatusEnum.UPGRADING == currentStep){
                // pre() copies T_LOG_APP from its first row, so the rows and the count a failed
                // pre-processing left behind are cleared first.
                DB.execute(DBRoute.log, "DELETE FROM " + TABLE + " WHERE FID IN (SELECT FID FROM T_LOG_APP)");
                // Reset after the delete so the sync counter counts only this pre() pass.
                cache.put(getLogCacheKeyPrefix()+SYNC_COUNT_CACHE_KEY, "0");
                // On return the step cache holds PRE_FINISH, so a later failure in post() does not
                // repeat this copy.
                pre();
            }
            //开始转储t_log_archive数据至log_app里面
            syncCount = 0;
            //初始化转储次数缓存
            cache.incrBy(getLogCacheKeyPrefix()+DUMP_COUNT_CACHE_KEY,0);
            // Nine attempts with a two-second pause between them, which adds up to at most 16
            // seconds of sleeping.
            doPostWithRetry(9);
            //转储成功，完成整体数据升级
            currentStep = UpgradeStatusEnum.FINISH;
            //记录当前转移进度
            cache.put(getLogCacheKeyPrefix()+UPGRADING_CACHE_KEY , UpgradeStatusEnum.FINISH.getValue());
            //更新日志升级最终状态
            saveUpgradeFinalStatus();
            long spendTime = System.currentTimeMillis()-startTime;
            logger.info("业务日志数据升级完成所花费时长："+spendTime+"毫秒");
        }catch (Exception e){
            logger.error(e);
            logger.info("日志升级出现异常，升级失败");
            // The full stack trace is kept in the cache alongside the FAILED status.
            cache.put(getLogCacheKeyPrefix()+FAILED_MESSAGE_KEY, ExceptionUtils.getStackTrace(e));
            cache.put(getLogCacheKeyPrefix()+UPGRADING_CACHE_KEY , UpgradeStatusEnum.FAILED.getValue());
            // The dump counter is dropped unless the run got past post(), so a rerun starts it
            // from zero; the sync counter from pre() is left in place.
            if(UpgradeStatusEnum.UPGRADING == currentStep || UpgradeStatusEnum.PRE_FINISH == currentStep){
                //清除转储进度缓存
                cache.remove(new String[]{getLogCacheKeyPrefix()+DUMP_COUNT_CACHE_KEY});
            }
        }
    }

    /**
     * Looks only at the first settings row. With a non-null FID it updates that row's
     * FUPGRADESTATUS to FINISH's value; with no rows it saves a new bos_log_appsetting entity
     * carrying the status. A first row whose FID is null leaves everything unchanged.
     */
    private void saveUpgradeFinalStatus(){
        String sql = "SELECT FID FROM T_LOG_APPSETTING";
        Object id;
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql)){
            if(!dataSet.isEmpty()){
                id = dataSet.next().get("FID");
                if(id!=null) {
                    //已有设置记录，直接update
                    sql = new StringBuilder().append("UPDATE T_LOG_APPSETTING SET FUPGRADESTATUS='")
                            .append(UpgradeStatusEnum.FINISH.getValue()).append("'")
                            .append(" WHERE FID='").append(id).append("'").toString();
                    logger.info("日志升级更新最终的升级状态执行sql:" + sql);
                    DB.execute(DBRoute.log, sql);
                }
            }else{
                DynamicObject setObj = BusinessDataServiceHelper.newDynamicObject("bos_log_appsetting");
                setObj.set("upgradestatus",UpgradeStatusEnum.FINISH.getValue());
                SaveServiceHelper.save(new DynamicObject[]{setObj});
            }
        }
    }


    /**
     * Wraps the query as a subquery and returns the single count from the first row. For pre()'s
     * join query this is the number of log-and-language row pairs, not of distinct FIDs.
     */
    private Integer getCount(String sql, DBRoute dbRoute ){
        String countSql = "select count(1) c from(" + sql + ") C";
        try (DataSet countDs = DB.queryDataSet(this.getClass().getName(), dbRoute, countSql)) {
            Row countRow = countDs.iterator().next();
            return countRow.getInteger(0);
        }
    }

    /**
     * Adds the two hash codes, so a lookup hits only when id and locale have the same types and
     * values as in the name query; a Long 5 hashes to 5 but the String "5" hashes to 53. Distinct
     * pairs can sum to the same int, and int overflow simply wraps. A null locale gives the id's
     * hash alone, a null id gives the locale's hash, and both null give -1.
     */
    private int getKey(Object id,Object localeId){
        int key;
        if(id != null && localeId != null){
            key = id.hashCode() + localeId.hashCode();
        }else if(id == null && localeId != null){
            key = localeId.hashCode();
        }else if(id != null){
            key = id.hashCode();
        }else{
            key = -1;
        }
        return key;
    }

    /**
     * Reads columns 0, 1 and 2 as id, name and locale, whatever their labels. Returns null for an
     * empty result, which getName treats as having no names. Under a repeated key the last row
     * read wins.
     */
    public Map<Integer,Object> dataSetToMap(String sql,DBRoute dbRoute){
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, sql)) {
            if(ds.isEmpty()){
                return null;
            }
            Map<Integer,Object> map = new HashMap<>(16);
            while (ds.hasNext()){
                Row row = ds.next();
                Object id = row.get(0);
                Object name = row.get(1);
                Object localeId = row.get(2);
                int key = getKey(id, localeId);
                map.put(key,name);
            }
            return map;
        }
    }

    /**
     * Treats null, and any string made only of whitespace such as " " or a tab, as empty; other
     * objects are judged by their String.valueOf text.
     */
    private boolean isEmpty(Object obj){
        if(null == obj){
            return true;
        }
        return StringUtils.isEmpty(StringUtils.deleteWhitespace(String.valueOf(obj)));
    }

    /**
     * Tries the name stored for the given locale and, if that is missing or blank, falls back
     * through getActualName. For example, a user with a zh_CN name and no entry for the row's
     * locale gets the zh_CN name. A null or empty map returns "".
     */
    public Object getName(Map<Integer,Object> map,Object id,Object localeId){
        if(null == map || map.isEmpty()){
            return "";
        }
        Object name = map.get(getKey(id, localeId));
        if(isEmpty(name)){
            return getActualName(map,id);
        }
        return name;
    }

    /**
     * Fallback order is zh_CN, then zh_TW, then en_US, keyed with the Lang constant's toString, so
     * it matches only when the name query's locale column holds that same string. The first two
     * steps skip blank names; the en_US step replaces only null with "", so a blank en_US name is
     * returned as it is.
     */
    private Object getActualName(Map<Integer,Object> map,Object id){
        Object actualName;
        Object name;
        //未找到直接去中文拿，中文没有去台湾，台湾没有拿英文，英文没有放空字符串
        name= map.get(getKey(id, Lang.zh_CN.toString()));
        if(isEmpty(name)){
            name = map.get(getKey(id, Lang.zh_TW.toString()));
            if(isEmpty(name)){
                name = map.get(getKey(id, Lang.en_US.toString()));
                actualName = (name == null ? "" : name);
            }else {
                actualName = name;
            }
        }else{
            actualName = name;
        }
        return actualName;
    }

    /**
     * Builds each archive record from one join row. Names come from four maps that are loaded once
     * and held in memory for the whole copy, and records go out in batches of 1000 through
     * batchInsertWithDowngrade, which advances the sync counter. A log with several language rows
     * yields several records sharing one FID. Exceptions are logged and rethrown without setting
     * PRE_FINISH.
     */
    public void pre() {
        // Must be set before the first batch, since the insert helpers read it.
        writeRecordSql = calcWriteRecordSql(COLUMN,TABLE);
        // Query columns 0-10 and 15-19 line up with COLUMN. Column 11 is the language row's
        // locale, and 12-14 are the log's own operation, description and client name, used when
        // the language row has none.
        String querySql = "SELECT A.FID,A.FUSERID,A.FBIZAPPID,A.FORGID,A.FBIZOBJID,A.FCLIENTIP,A.FCLIENTTYPE,A.FOPTIME,B.FOPNAME," +
                "B.FOPDESCRIPTION,B.FCLIENTNAME,B.FLOCALEID,A.FOPNAMEE,A.FOPDESCRIPTIONE,A.FCLIENTNAMEE,A.FMODIFYBILLID,A.FMODIFYCONTENT," +
                "A.FMODIFYCONTENT_TAG,A.FMODIFYFIELDS,A.FMODIFYBILLNO " +
                "FROM T_LOG_APP A LEFT JOIN T_LOG_APP_L B ON A.FID=B.FID";
        logger.info("插入sql:"+writeRecordSql);
        int batchSize = 1000;
        //查询总数
        Integer count = getCount(querySql, DBRoute.log);
        // The total goes to the cache for progress display; the copy loop does not depend on it.
        logger.info("Dataset 总共的数据量为："+count);
        //设置总数到缓存中
        cache.put(getLogCacheKeyPrefix()+TOTAL_SYNC_COUNT_CACHE_KEY,String.valueOf(count));

        try {
            // Reused for every batch and cleared after each flush, so it never holds more than one
            // batch.
            List<Object[]> writeBuffer = new ArrayList<>(batchSize);
            // User and org names come from the base route and app and object names from the meta
            // route. A map is null when its table is empty, and every lookup in it then yields "".
            try(DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.log, querySql)){
                /*
                 * 将DataSet部分转储到各映射数据的map
                 * */
                Map<Integer,Object> userMap = dataSetToMap(
                        USER_NAME_SQL
                        ,DBRoute.base);
                Map<Integer,Object> orgMap = dataSetToMap(
                        ORG_NAME_SQL
                        ,DBRoute.base
                );
                Map<Integer,Object> appMap = dataSetToMap(
                        APP_NAME_SQL
                        ,DBRoute.meta
                );
                Map<Integer,Object> objMap = dataSetToMap(
                        OBJ_NAME_SQL
                        ,DBRoute.meta
                );
                Object opNameObj;
                Object descriptionObj;
                Object clientNameObj;
                while (ds.hasNext()) {
                    // Every slot 0-19 gets filled: 0-11 by the loop below (11 is then
                    // overwritten), 12-14 inside the j == 11 step, and 15-19 by the second loop.
                    Object[] record = new Object[COLUMN.length];
                    Row row = ds.next();
                    // Runs over query columns 0-11 only; columns 12-14 are read just as fallbacks
                    // and are never copied directly.
                    for (int j = 0; j < 12; j++) {
                        Object obj = row.get(j);
                        // User and org ids (1 and 3) default to 0 when null; every other column
                        // defaults to "", including the app id at 2 and the object id at 4.
                        if (j != 1 && j != 3) {
                            record[j] = obj == null ? "" : obj;
                            // The language row's value wins; the log's own value at 12, 13 or 14
                            // is used only when it is null, so an empty string there is kept.
                            if(j==8&&obj==null){
                                opNameObj = row.get(12);
                                record[j] = opNameObj == null ? "" : opNameObj;
                            }
                            if(j==9&&obj==null){
                                descriptionObj = row.get(13);
                                record[j] = descriptionObj == null ? "" : descriptionObj;
                            }
                            if(j==10&&obj==null){
                                clientNameObj = row.get(14);
                                record[j] = clientNameObj == null ? "" : clientNameObj;
                            }
                        } else {
                            record[j] = (obj == null ? Integer.valueOf(0) : obj);
                        }
                        //用户名、应用名、业务对象名、组织名
                        if (j == 11) {
                            // Ids are read from the raw row, so the 0 and "" defaults above never
                            // reach the lookups; obj here is the locale from query column 11.
                            Object userID = row.get(1);
                            Object appId = row.get(2);
                            Object orgId = row.get(3);
                            Object objId = row.get(4);
                            // record[11] first held the locale and is overwritten here with the
                            // user name.
                            record[11] = getName(userMap,userID,obj);
                            record[12] = getName(appMap,appId,obj);
                            record[13] = getName(objMap,objId,obj);
                            record[14] = getName(orgMap,orgId,obj);
                        }

                    }
                    // The modify fields sit at the same positions 15-19 in query and record, with
                    // null stored as "".
                    for(int k = 15;k < 20;k++){
                        Object obj = row.get(k);
                        record[k] = obj == null ? "" : obj;
                    }

                    writeBuffer.add(record);
                    // A full batch of 1000 is written and cleared before the next row is read.
                    if (writeBuffer.size() >= batchSize) {
                        batchInsertWithDowngrade(writeBuffer);
                        writeBuffer.clear();
                    }
                }
                // Writes the last partial batch; 2500 rows, for example, go out as 1000, 1000 and
                // 500.
                if (!writeBuffer.isEmpty()) {
                    batchInsertWithDowngrade(writeBuffer);
                    writeBuffer.clear();
                }
            }
            //完成后做更新时间
            currentStep = UpgradeStatusEnum.PRE_FINISH;
            //记录当前转移进度
            cache.put(getLogCacheKeyPrefix()+STEP_CACHE_KEY, UpgradeStatusEnum.PRE_FINISH.getValue());
        }catch (Exception e){
            // Rethrown so run() records FAILED. The step cache stays unset, so the next run clears
            // the copied rows and starts over.
            logger.info("业务操作日志数据从表T_LOG_APP全量同步至表T_LOG_ARCHIVE出现异常，本次升级操作终止，后续转储升级将不再执行。");
            throw e;
        }finally {
            // Logged whether or not the copy finished, so it also gives the rows written before a
            // failure.
            logger.info("Dataset 插入T_LOG_ARCHIVE的数据量为："+syncCount);
        }
    }

    /**
     * For the 20 columns and table T_LOG_APP this gives INSERT INTO T_LOG_APP
     * (FID,FUSERID,...,FMODIFYBILLNO) VALUES(?,?,...,?) with 20 placeholders; only the table name
     * goes through String.format.
     */
    public String calcWriteRecordSql(String[] column,String table){
        List<String> valueHolders = new ArrayList<>(column.length);
        for(int i = 0;i <column.length;i++){
            valueHolders.add("?");
        }
        String writeSqlTemplate = "INSERT INTO %s ("+StringUtils.join(column,",")+") VALUES("+StringUtils.join(valueHolders,",") + ")";
        return String.format(writeSqlTemplate,table);
    }

    /**
     * Returns post()'s result on the first success. After each failure except the last it sleeps
     * two seconds; an interrupt during the sleep restores the flag and stops retrying. Once out of
     * attempts it throws a RuntimeException whose localized message holds the attempt count and
     * the last failure's stack trace. With zero or fewer attempts, post() is never called.
     */
    public int doPostWithRetry(int retryTimes){
        Exception last = null;
        for(int i = 0;i < retryTimes;i++){
            try{
                return post();
            }catch (Exception e){
                last = e;
                if(i + 1 < retryTimes){
                    try {
                        Thread.sleep(2000);
                    }catch (InterruptedException interruptedException){
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        throw new RuntimeException(ResManager.loadKDString("T_LOG_ARCHIVE表回写数据至T_LOG_APP重试" ,"LogUpdateTask_0", "bos-log-formplugin", new Object[0])+retryTimes+ ResManager.loadKDString("次依旧失败\n" ,"LogUpdateTask_1", "bos-log-formplugin", new Object[0])+
                ExceptionUtils.getStackTrace(last));
    }

    /**
     * Stores the start as whole seconds in FDUMPEDCOUNT of the first settings row; 1234567 ms, for
     * example, becomes 1234. A value already above zero is kept, so a rerun after a failure still
     * measures from the first start. With no settings row it saves a new bos_log_appsetting entity
     * holding the time.
     */
    public void saveUpgradeStartTime(){
        //获取当前时间
        long startTime = System.currentTimeMillis()/1000L;
        //保存当前升级的时间的秒数到dumpedcount字段
        String id = null;
        Long lastTime = null;
        String sql = "SELECT FID,FDUMPEDCOUNT FROM T_LOG_APPSETTING";
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql)){
            if(!dataSet.isEmpty()){
                Row row = dataSet.next();
                id = row.getString(0);
                lastTime = row.getLong(1);
            }
        }
        if(null != id) {
            // 这里是升级失败退回来再此升级的，如果不校验，会覆盖开始升级的时间
            if(lastTime == null || lastTime<=0){
                sql = "UPDATE T_LOG_APPSETTING SET FDUMPEDCOUNT="+startTime
                        +" WHERE FID='" + id + "'";
                DB.execute(DBRoute.log, sql);
            }
        }else {
            DynamicObject setObj = BusinessDataServiceHelper.newDynamicObject("bos_log_appsetting");
            setObj.set("dumpedcount",startTime);
            SaveServiceHelper.save(new DynamicObject[]{setObj});
        }
    }
    
    /**
     * Turns the stored seconds into a yyyy-MM-dd HH:mm:ss string in the JVM's default time zone,
     * the form post() places inside a {ts'...'} literal.
     */
    private String getUpgradeStartTime() {
        //读取dumpedcount字段中保存的升级开始时间
        Long startTime;
        String sql = "SELECT FID,FDUMPEDCOUNT FROM T_LOG_APPSETTING";
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql)){
            if(!dataSet.isEmpty()){
                Row row = dataSet.next();
                startTime = row.getLong(1);
            }else{
                // This fallback is in milliseconds, yet it is read below as seconds, so the date
                // it gives lies far in the future. The DELETE in post() would then match every row
                // older than that date.
                startTime = System.currentTimeMillis();
            }
        }
        LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(startTime.longValue()), ZoneId.systemDefault());
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return localDateTime.format(formatter);
    }

    /**
     * 将T_LOG_ARCHIVE中保留天数内的数据回写至T_LOG_APP
     * @return 成功时返回1
     */
    public int post() {
        // The window ends now and starts the retention days back; with 180 days it takes every
        // archive row whose FOPTIME is later than now minus 180 days, with the boundary itself
        // excluded.
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime dayAgo = now.minusDays(loadLogSetData());
        // 转储的时间范围从 当前时间 到 loadLogSetData()里对应的时间，需要更新缓存dump_count
        DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // {ts'...'} is the JDBC timestamp escape, so the literal does not depend on the database's
        // date format.
        String sql =  "SELECT "+ StringUtils.join(COLUMN,",")+" FROM "+TABLE+" WHERE FOPTIME > " +
                String.format("{ts'%s'}", dayAgo.format(timeFormatter));
        //记录本次转储的总数
        int count;
        // The count is redone on every attempt and stored as the dump total.
        String countSql = "select count(1) c from(" + sql + ") C";
        try (DataSet countDs = DB.queryDataSet(this.getClass().getName(), DBRoute.log, countSql)) {
            Row countRow = countDs.iterator().next();
            count = countRow.getInteger(0);
            logger.info("待转储Dataset 总共的数据量为："+count);
            //设置总数到缓存中
            cache.put(getLogCacheKeyPrefix()+TOTAL_DUMP_COUNT_CACHE_KEY,String.valueOf(count));
        }

        logger.info("执行的查询sql语句【"+sql+"】");
        // Switches the shared insert to T_LOG_APP; batchInsert and insertOne both use it, so this
        // must come before the first batch.
        writeRecordSql = calcWriteRecordSql(COLUMN,"T_LOG_APP");
        logger.info("执行的插入sql语句【"+writeRecordSql+"】");
        try {
            // The timeout of 60000 covers the delete and the copy below and ends when the block
            // closes.
            try (QueryTimeout timeout = DB.timeout(60000)) {
                //再次执行数据升级时需要清理表
                //清理重复数据
                String deleteSql = "DELETE FROM  T_LOG_APP "
                        + " WHERE FOPTIME < "+String.format("{ts'%s'}", getUpgradeStartTime());
                logger.info("t_log_app 数据清理语句："+deleteSql);
                // Rows copied back keep their archive FOPTIME, which is older than the upgrade
                // start, so this delete clears both the rows that existed before the upgrade and
                // any copies left by an earlier attempt, while logs written after the start stay.
                DB.execute(DBRoute.log, deleteSql);
                int batchSize = 1000;
                List<Object[]> writeBuffer = new ArrayList<>(batchSize);
                try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql)) {
                    while (ds.hasNext()) {
                        //log_archive表和log_app的字段顺序一致
                        Row row = ds.next();
                        Object[] record = new Object[COLUMN.length];
                        // Copied by position, since the select lists COLUMN in order and the
                        // insert uses the same order; values pass through unchanged, nulls
                        // included.
                        for (int j = 0; j < COLUMN.length; j++) {
                            record[j] = row.get(j);
                        }

                        writeBuffer.add(record);
                        if (writeBuffer.size() >= batchSize) {
                            batchInsert(writeBuffer);
                            writeBuffer.clear();
                        }
                    }
                }
                if (!writeBuffer.isEmpty()) {
                    batchInsert(writeBuffer);
                    writeBuffer.clear();
                }
                // 1 is the only value returned; failures leave by exception.
                return 1;
            }
        }catch (Exception e){
            // The dump counter is reset before rethrowing, so the next attempt, which deletes and
            // recopies, counts from zero.
            logger.info("T_LOG_ARCHIVE表回写数据至T_LOG_APP异常，本次数据库事物回滚");
            //清除缓存数，不然我再次升级会把前几次的数字 + 上进来
            cache.put(getLogCacheKeyPrefix()+DUMP_COUNT_CACHE_KEY,"0");
            throw e;
        }
    }

    /**
     * Writes one batch in its own new transaction, so a committed batch stays even if later ones
     * fail. The dump counter grows only after executeBatch returns. When the failure's cause is an
     * SQLException the batch is redone row by row through insertOne; any other failure is
     * rethrown.
     */
    private void batchInsert(List<Object[]> records){
        try{
            try(TXHandle txHandle = TX.requiresNew("dump_log_data_downgrade_new")) {
                DB.executeBatch(DBRoute.log, writeRecordSql, records);
                syncCount += records.size();
                //更新缓存中差距的条数
                cache.incrBy(getLogCacheKeyPrefix() + DUMP_COUNT_CACHE_KEY,records.size());
            }
        }catch (Exception e){
            // The test is on the cause's text, so only failures wrapping a java.sql.SQLException
            // take the row-by-row path.
            if(!e.getCause().toString().contains("java.sql.SQLException")){
                throw e;
            }
            /*
             * 批量插入出现SQL异常时，改为逐行插入，跳过无法写入的数据
             * */
            logger.info("dump sql 语句插入的异常，回滚本次批量插入，采用每次写入一行方式提交");
            // A record whose insert fails is logged as dirty data and is not counted as synced.
            for( Object[] record : records ){
                try{
                    insertOne(record);
                    syncCount += 1;
                    //更新缓存中差距的条数
                    cache.incrBy(getLogCacheKeyPrefix() + DUMP_COUNT_CACHE_KEY,1);
                }catch (Exception eWrap){
                    logger.info("dump 该条记录为脏数据，record id 为："+record[0]);
                }
            }
        }
    }

    /**
     * One row per new transaction, so a row that fails rolls back alone and the rows before it
     * stay written.
     */
    private void insertOne(Object[] record){
        try(TXHandle txHandle = TX.requiresNew() ) {
            DB.execute(DBRoute.log, writeRecordSql, record);
        }
    }

    /**
     * Same batch-then-row-by-row scheme as batchInsert, under its own transaction name, but it
     * advances the sync counter used by pre() and syncBakData().
     */
    private void batchInsertWithDowngrade(List<Object[]> records){
        try{
            try(TXHandle txHandle = TX.requiresNew("sync_log_data_downgrade_new") ) {
                DB.executeBatch(DBRoute.log, writeRecordSql, records);
                syncCount += records.size();
                //更新缓存中差距的条数
                cache.incrBy(getLogCacheKeyPrefix() + SYNC_COUNT_CACHE_KEY,records.size());
            }
        }catch (Exception e){
            if(!e.getCause().toString().contains("java.sql.SQLException")){
                throw e;
            }
            /*
             * 批量插入出现SQL异常时，回滚本次批量插入，改为逐行插入
             * */
            logger.info("sql 语句插入的异常，回滚本次批量插入，采用每次写入一行方式提交");
            for( Object[] record : records ){
                try{
                    insertOne(record);
                    syncCount += 1;
                    //更新缓存中差距的条数
                    cache.incrBy(getLogCacheKeyPrefix() + SYNC_COUNT_CACHE_KEY,1);
                }catch (Exception eWrap){
                    // Rows that fail even on their own are logged by FID and dropped; the counter
                    // skips them, so the sync count can end below the total.
                    logger.info("该条记录为脏数据，record id 为："+record[0]);
                }
            }
        }
    }

    /**
     * Reads the retention days from the first settings row; no row, a null value, or a value of
     * zero or below each give 180.
     */
    private Long loadLogSetData(){
        String sql = "SELECT FAPPLOGRETAINDAYS FROM T_LOG_APPSETTING";
        Long retainDay = null;
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql)){
            if(!dataSet.isEmpty()){
                Row row = dataSet.next();
                retainDay = row.getLong(0);
                //保留天数天数为空时，设置默认值为180
                if(retainDay == null || retainDay <= 0){
                    retainDay = 180L;
                }
                return retainDay;
            }
        }
        return 180L;
    }

    /**
     * Built from the current request context; tenant t1 and account a1, for example, give
     * "t1-a1-bos-base-log-step" as the step key.
     */
    public static String getLogCacheKeyPrefix(){
        //租户ID + 账套ID
        return RequestContext.get().getTenantId() + "-" + RequestContext.get().getAccountId() + "-";
    }

    /**
     * Copies T_LOG_APP_BAK into T_LOG_APP, matching columns by name so a backup table with fewer
     * columns still loads; COLUMN entries it lacks get the same defaults as in pre(). Unlike
     * pre(), blank operation, description or client values also fall back to the language row, and
     * a row that throws while being built is logged and skipped. Returns without doing any work
     * when the backup table is absent.
     */
    public void syncBakData() {
        List<String> bakTableColumns = getBakColumns();
        if (bakTableColumns == null || bakTableColumns.size() == 0) {
            logger.error("上机操作日志历史数据迁移【T_LOG_APP_BAK表不存在】");
            //防止为空后 join的语句出现差错
            return;
        }
        // Every backup column is selected with the A. prefix, including ones not in COLUMN, which
        // are read but never used.
        List<String> searchColumn = new ArrayList<>(bakTableColumns.size());
        for (String column : bakTableColumns) {
            searchColumn.add("A." + column);
        }
        // Targets T_LOG_APP before any batch insert reads the statement.
        writeRecordSql = calcWriteRecordSql(COLUMN, "T_LOG_APP");
        // The language columns get an X-suffixed alias so they stay apart from any backup column
        // of the same name; they are read below by those lowercase aliases.
        String querySql = new StringBuilder()
                .append("SELECT ")
                .append(String.join(",", searchColumn))
                .append(",B.FOPNAME FOPNAMEX,B.FOPDESCRIPTION FOPDESCRIPTIONX,B.FCLIENTNAME FCLIENTNAMEX,B.FLOCALEID ")
                .append(" FROM T_LOG_APP_BAK A LEFT JOIN T_LOG_APP_L B ON A.FID=B.FID")
                .toString();
        logger.info("查询的t_log_app_bak sql :" + querySql);
        int batchSize = 1000;
        try {
            List<Object[]> writeBuffer = new ArrayList<>(batchSize);
            try {
                Map<Integer, Object> userMap = dataSetToMap(
                        USER_NAME_SQL
                        , DBRoute.base);
                Map<Integer, Object> orgMap = dataSetToMap(
                        ORG_NAME_SQL
                        , DBRoute.base
                );
                Map<Integer, Object> appMap = dataSetToMap(
                        APP_NAME_SQL
                        , DBRoute.meta
                );
                Map<Integer, Object> objMap = dataSetToMap(
                        OBJ_NAME_SQL
                        , DBRoute.meta
                );
                Object localeId;
                Object opNameObj;
                Object descriptionObj;
                Object clientNameObj;
                try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.log, querySql)) {
                    while (ds.hasNext()) {
                        Object[] record = new Object[COLUMN.length];
                        Row row = ds.next();
                        // A failure while building one row drops only that row; the buffer keeps
                        // the rows added before it.
                        try {
                            for (int i = 0; i < COLUMN.length; i++) {
                                String column = COLUMN[i];
                                Object value = null;
                                // COLUMN entries the backup table lacks stay null and take the
                                // defaults below; values are fetched by lowercase name.
                                if (contain(bakTableColumns, column.toLowerCase())) {
                                    value = row.get(column.toLowerCase());
                                }
                                if (i != 1 && i != 3) {
                                    record[i] = value == null ? "" : value;
                                    // isObjectEmpty also treats whitespace-only values as missing,
                                    // so " " is replaced by the language row's value.
                                    if (i == 8 && isObjectEmpty(value)) {
                                        opNameObj = row.get("fopnamex");
                                        record[i] = opNameObj == null ? "" : opNameObj;
                                    }
                                    if (i == 9 && isObjectEmpty(value)) {
                                        descriptionObj = row.get("fopdescriptionx");
                                        record[i] = descriptionObj == null ? "" : descriptionObj;
                                    }
                                    if (i == 10 && isObjectEmpty(value)) {
                                        clientNameObj = row.get("fclientnamex");
                                        record[i] = clientNameObj == null ? "" : clientNameObj;
                                    }
                                    // The name columns ignore any value read from the backup table
                                    // and are always resolved from the maps, using the language
                                    // row's locale.
                                    if (i == 11) {
                                        localeId = row.get("flocaleid");
                                        Object userID = row.get("fuserid");
                                        record[i] = getName(userMap, userID, localeId);
                                    }
                                    if (i == 12) {
                                        localeId = row.get("flocaleid");
                                        Object appId = row.get("fbizappid");
                                        record[i] = getName(appMap, appId, localeId);
                                    }
                                    if (i == 13) {
                                        localeId = row.get("flocaleid");
                                        Object objId = row.get("fbizobjid");
                                        record[i] = getName(objMap, objId, localeId);
                                    }
                                    if (i == 14) {
                                        localeId = row.get("flocaleid");
                                        Object orgId = row.get("forgid");
                                        record[i] = getName(orgMap, orgId, localeId);
                                    }

                                } else {
                                    // User and org ids fall back to 0, as in pre().
                                    record[i] = value == null ? Integer.valueOf(0) : value;
                                }
                            }
                            writeBuffer.add(record);
                        } catch (Exception e) {
                            logger.error(e);
                        }
                        // Checked after every row, whether or not it was built, so batches flush
                        // at 1000 as in pre().
                        if (writeBuffer.size() >= batchSize) {
                            batchInsertWithDowngrade(writeBuffer);
                            writeBuffer.clear();
                        }
                    }
                }
                if (!writeBuffer.isEmpty()) {
                    batchInsertWithDowngrade(writeBuffer);
                    writeBuffer.clear();
                }
            } catch (Exception e) {
                throw e;
            }
        } catch (Exception e) {
            logger.info("业务操作日志数据从表T_LOG_APP_BAK全量同步至表T_LOG_APP出现异常，本次升级操作终止，后续转储升级将不再执行。");
            throw e;
        } finally {
            // syncCount is not reset in this method, so it includes rows counted earlier on the
            // same instance.
            logger.info("Dataset 插入T_LOG_ARCHIVE的数据量为：" + syncCount);
        }
    }

    /**
     * Returns null rather than an empty list when the table does not exist; syncBakData checks for
     * both.
     */
    public List<String> getBakColumns() {
        //首先判断有没有该表,如果有则去该表元数据,没有就为空
        if (DB.exitsTable(DBRoute.log, "T_LOG_APP_BAK")) {
            return DB.getColumnNames(DBRoute.log, "T_LOG_APP_BAK");
        }
        return null;
    }

    /**
     * Linear, case-insensitive search, so callers may pass column names in either case.
     */
    public boolean contain(List<String> columns, String target) {
        for (String column : columns) {
            if (target.equalsIgnoreCase(column)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null, and strings that trim to empty, count as empty; if toString throws, the value is
     * treated as present.
     */
    public boolean isObjectEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        try {
            return StringUtils.isEmpty(String.valueOf(obj).trim());
        } catch (Exception ignore) {
            return false;
        }


    }
}
