/*
 * Serves the operation log list: it limits the time filters offered for the optime column and
 * refuses any optime range longer than three months. It pages through the live and archive log
 * entities as one list ordered by optime descending. The toolbar operations open the settings form
 * or the upgrade progress form. Upgrade handling reads a status from a distributed cache and the
 * settings table while holding a distributed lock, asks for confirmation, then marks the status as
 * upgrading and hands a LogUpdateTask to a thread pool. The inner data provider also builds the
 * QueryBuilder that shapes and caches the returned rows.
 */
package kd.bos.log.formplugin;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.redis.RedisSessionlessCache;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityItemTypes;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.filter.SchemeFilterView;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.list.query.impl.CountQuery;
import kd.bos.list.query.impl.SumQuery;
import kd.bos.log.utils.LogOperactionListutils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;

/**
 * 操作日志列表插件
 *
 */
public class LogOperactionListPlugin  extends AbstractListPlugin  implements PagerClickListener {

    private static Log logger = LogFactory.getLog(LogOperactionListPlugin.class);

    public static final String ENTITY_LOG_SETTING			= "bos_log_appsetting";

    /**
     * Live operation-log entity; its rows are counted and queried alongside the archive entity so
     * the list shows both as one.
     */
    public static final String ENTITY_LOG_OPERATION			= "bos_log_operation";

    /**
     * Archive entity, read with the same select list, filters and order as the live entity; its
     * count is added to the live count.
     */
    public static final String ENTITY_LOG_ARCHIVE			= "bos_log_archive";

    @Override
    public void addClickListeners(String... keys) {
        super.addClickListeners(keys);
    }

    /**
     * Cancelling the chat event keeps the list from starting a chat on a log row.
     */
    public void chat(ChatEvent e) {
        e.setCancel(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The grid control key is billlistap; capping the page size at 100 bounds the start +
        // limit rows that each table must return in getLogData.
        BillList billList = getControl("billlistap");
        billList.setMaxPageSize(100);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        try {
            // Assumes the first common filter column is the date column. If it is not, the cast
            // throws and the exception is logged below, so neither pruning step runs, but
            // super.filterContainerInit still does.
            List<ComboItem> comboItems =((CommonDateFilterColumn) args.getCommonFilterColumns().get(0)).getComboItems();
            //取消按操作时间，已过去三个月的过滤
            Iterator<ComboItem> iterator =  comboItems.iterator();
            while (iterator.hasNext()) {
                ComboItem comboItem = iterator.next();
                // Removes the combo option with value 24 only while the month interval is below
                // three; the loop stops after the first match.
                if("24".equals(comboItem.getValue()) &&  getQueryMonthInterval() < 3){
                    iterator.remove();
                    break;
                }
            }
            // Ids of the compare types kept for the optime scheme filter; any other compare type
            // is dropped from that column.
            List<String> ids = Arrays.asList("1","13","11","10","61","63","92","24");
            FilterContainerInitEvent event =args.getFilterContainerInitEvent();
            // The scheme filter view and its compare-type lists are private, so they are read by
            // reflection and the live list is changed in place; a renamed field throws
            // NoSuchFieldException and lands in the catch.
            Field field = event.getClass().getDeclaredField("schemeFilterView");
            field.setAccessible(true);
            SchemeFilterView schemeFilterView = (SchemeFilterView) field.get(event);
            List<FilterColumn> filterColumns = schemeFilterView.getFilterColumns();
            for (FilterColumn column : filterColumns) {
                if("optime".equals(column.getFieldName())){
                    SchemeFilterColumn schemeFilterColumn  = (SchemeFilterColumn)column;
                    Field compareTypesField = schemeFilterColumn.getClass().getDeclaredField("compareTypes");
                    compareTypesField.setAccessible(true);
                    List<CompareType> compareTypes = (List<CompareType>)compareTypesField.get(schemeFilterColumn);
                    compareTypes.removeIf(compareType ->!ids.contains(compareType.getId()));
                }
            }
        }catch (Exception e){
            logger.error("移除操作时间过去三个月出异常",e);
        }
        // Called after the pruning so the framework builds the filter panel from the reduced
        // lists.
        super.filterContainerInit(args);
    }

    public void setFilter(SetFilterEvent e) {
        List<QFilter> qfilters = e.getQFilters();
        // Any optime range longer than the allowed span aborts the query by throwing; the message
        // fills %d with getQueryMonthInterval(), giving 3.
        if(!check(qfilters)){
            throw new KDBizException(String.format(ResManager.loadKDString("操作时间查询范围不能超过%d个月。", "LogOperactionListPlugin_0", "bos-log-formplugin", new Object[0]),getQueryMonthInterval()));
        }
    }

    /**
     * Single source for the month limit used by the range check, the error message and the combo
     * pruning.
     */
    private int getQueryMonthInterval() {
        return 3;
    }

    private boolean check( List<QFilter> qfilters){
        int intervalMonth = getQueryMonthInterval();
        boolean checkResult = true;
        // No filters means nothing to limit, so the query passes.
        if(qfilters == null || qfilters.isEmpty()){
            return true;
        }
        for (QFilter filter : qfilters) {
            // Only optime filters are checked; other properties never refuse a query.
            if(!"optime".equals(filter.getProperty())){
                continue;
            }
            String filterStr = filter.toString();
            List<QFilter.QFilterNest> qfilterNests = filter.getNests(true);
            // Only an optime filter with nested conditions, as a between range builds, is parsed;
            // a lone optime comparison without nests is skipped and passes.
            if(qfilterNests != null && !qfilterNests.isEmpty()){
                String startTime = null;
                String endTime = null;
                // Pulls the first two quoted values out of the filter text. The text after the
                // first quote up to the next quote is the start; then the closing quote and the
                // next opening quote are skipped, and the value up to the following quote is the
                // end. Text with too few quotes makes substring throw outside the try, so that
                // exception reaches the caller of setFilter.
                filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
                startTime = filterStr.substring(0, filterStr.indexOf('\''));
                filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
                filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
                endTime = filterStr.substring(0, filterStr.indexOf('\''));

                try{
                    DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    // Both values must match "yyyy-MM-dd HH:mm:ss". A parse failure is logged and
                    // returns the result so far, so an unparsable range passes the check.
                    LocalDateTime start = LocalDateTime.parse(startTime, dateTimeFormatter);
                    LocalDateTime end = LocalDateTime.parse(endTime, dateTimeFormatter);
                    // Whole days between the two times, truncated. The limit is 3 * 31 = 93 days,
                    // so a 93-day range passes and a 94-day range is refused.
                    long  duration  = ChronoUnit.DAYS.between(start, end);
                    if(duration > intervalMonth * 31){
                        // One range filter over the limit refuses the query.
                        return false;
                    }else{
                        checkResult = true;
                    }
                }catch (Exception px){
                    logger.error(px);
                    return checkResult;
                }
            }
        }
        return checkResult;
    }

    @Override
    public void initialize() {
        // Sets newest-first ordering before super.initialize() so the list's first query uses it.
        BillList billList = getControl("billlistap");
        billList.setOrderBy("optime desc");
        super.initialize();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        String itemkey = evt.getOperateKey();
        OperationResult opResult = evt.getOperationResult();
        // A failed operation opens nothing; a null result is treated as success.
        if (opResult != null && !opResult.isSuccess()) {
            return;
        }

        switch (itemkey){
            case "bar_set":
                showLogOperationSet();
                break;
            case "bar_sync_log":
                showUpgradeProgress();
                break;
            default:
                break;
        }
    }

    private void showUpgradeProgress(){
        // Opens the upgrade progress form as a modal dialog. upgradeLog uses it for the upgrading
        // and failed states, and doUpgrade uses it after starting the task.
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("bos_log_upgrade_new");
        para.setCustomParam("isOpenNewTab", Boolean.TRUE);
        getView().showForm(para);
    }

    public void clearUpgradeKey(){
        // Reads the upgrade status column from the settings table on the log database route; only
        // the first row is examined.
        try(DataSet dataSet =  DB.queryDataSet(this.getClass().getName(), DBRoute.log, "SELECT FUPGRADESTATUS FROM T_LOG_APPSETTING")) {
            if(!dataSet.isEmpty()){
                Object upgradeStatus = dataSet.next().get("FUPGRADESTATUS");
                // Cache keys are cleared only when the stored status equals one fixed literal; a
                // null or any other value leaves the cache untouched.
                if(upgradeStatus == null || !"kingdee".equals(String.valueOf(upgradeStatus))){
                    return;
                }
                RedisSessionlessCache cache = (RedisSessionlessCache) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bos_log_sync", new DistributeCacheHAPolicy(true, true));
                String currentStatus = cache.get(LogUpdateTask.getLogCacheKeyPrefix() + "bos-base-log-upgrading");
                logger.info("进行日志升级过程中redis缓存数据清除操作");
                // Removes the upgrading flag together with the sync, dump, step and total
                // counters, all under the LogUpdateTask key prefix, so a later upgrade starts with
                // no cached progress.
                cache.remove(new String[]{LogUpdateTask.getLogCacheKeyPrefix() + "bos-base-log-upgrading",
                        LogUpdateTask.getLogCacheKeyPrefix() + "bos-base-log-sync-count",
                        LogUpdateTask.getLogCacheKeyPrefix() + "bos-base-log-dump-count",
                        LogUpdateTask.getLogCacheKeyPrefix() + "bos-base-log-step",
                        LogUpdateTask.getLogCacheKeyPrefix() + "bos-base-log-total-sync-count",
                        LogUpdateTask.getLogCacheKeyPrefix() + "bos-base-log-total-dump-count"});
            }
        }
    }

    public boolean isUpgradeFinish(){
        // Same status query as clearUpgradeKey; an empty table, a null status or any value other
        // than FINISH gives false.
        try(DataSet dataSet =  DB.queryDataSet(this.getClass().getName(), DBRoute.log, "SELECT FUPGRADESTATUS FROM T_LOG_APPSETTING")) {
            if(!dataSet.isEmpty()){
                Object upgradeStatus = dataSet.next().get("FUPGRADESTATUS");
                if(upgradeStatus == null || !LogUpdateTask.UpgradeStatusEnum.FINISH.getValue().equals(String.valueOf(upgradeStatus))){
                    return false;
                }else{
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Chooses what the upgrade action shows while a distributed lock is held. A cached status
     * picks between the progress form and the finished message. With no cached status, the
     * database status picks between the finished message and a confirm whose callback id
     * upgrade_sure leads to doUpgrade.
     */
    private void upgradeLog(){
        DLock lock = null;
        try{
            lock = DLock.create("base_log_sync_lock");
            lock.lock();
            RedisSessionlessCache cache = (RedisSessionlessCache) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bos_log_sync", new DistributeCacheHAPolicy(true, true));
            String status = cache.get(LogUpdateTask.getLogCacheKeyPrefix() + "bos-base-log-upgrading");
            if (null != status) {
                if (LogUpdateTask.UpgradeStatusEnum.UPGRADING.getValue().equals(status)) {
                    showUpgradeProgress();
                } else if (LogUpdateTask.UpgradeStatusEnum.FINISH.getValue().equals(status)) {
                    getView().showMessage(ResManager.loadKDString("日志升级操作已完成,无需再升级", "LogOperactionListPlugin_4", "bos-log-formplugin",new Object[0]));
                } else if (LogUpdateTask.UpgradeStatusEnum.FAILED.getValue().equals(status)) {
                    showUpgradeProgress();
                }
            } else {
                if(isUpgradeFinish()){
                    getView().showMessage(ResManager.loadKDString("日志升级操作已完成,无需再升级", "LogOperactionListPlugin_4", "bos-log-formplugin",new Object[0]));
                }else {
                    getView().showConfirm(ResManager.loadKDString("系统将在后台执行日志升级任务，是否现在升级？", "LogOperactionListPlugin_7", "bos-log-formplugin",new Object[0]), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("upgrade_sure", this));
                }
            }
        }catch (Exception e){
            logger.error(e);
            throw  e;
        }finally {
            if(null != lock){
                lock.unlock();
            }
        }
    }

    /**
     * Formats current/total as a percentage with at most two fraction digits in the default
     * locale; for example, 1 of 3 gives 33.33%. The float division means a total of zero yields a
     * non-finite value rather than an exception.
     */
    private String calProgress(int current,int total){
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        String result = numberFormat.format((float)current/ (float)total * 100);
        return result + "%";

    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Both callback ids start the same upgrade, and only when the dialog result is Yes; any
        // other id or result does nothing beyond super.
        if (StringUtils.equalsIgnoreCase("upgrade_retry", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                logger.info("日志升级失败，用户点击确认进行重试");
                doUpgrade();
            }
        }else if (StringUtils.equalsIgnoreCase("upgrade_sure", messageBoxClosedEvent.getCallBackId())) {
            if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
                logger.info("用户点击确认进行升级，开始进行日志升级");
                doUpgrade();
            }
        }
    }

    private void doUpgrade(){
        DLock lock = null;
        try{
            // Uses a lock name separate from upgradeLog's, so holding one does not wait on the
            // other.
            lock = DLock.create("base_log_sync_lock_do");
            lock.lock();
            RedisSessionlessCache cache = (RedisSessionlessCache) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bos_log_sync", new DistributeCacheHAPolicy(true, true));
            //状态重新设置为升级中
            cache.put(LogUpdateTask.getLogCacheKeyPrefix() + "bos-base-log-upgrading", LogUpdateTask.UpgradeStatusEnum.UPGRADING.getValue(), 2, TimeUnit.DAYS);
            ThreadPools.executeOnce("upgrade-log", new LogUpdateTask());
            showUpgradeProgress();
        }finally {
            if(null != lock){
                lock.unlock();
            }
        }
    }

    private void showLogOperationSet() {
        // Opens the log settings form as a modal dialog for the bar_set operation.
        FormShowParameter para = new FormShowParameter();
		para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("bos_log_appsetting_new");
        para.setCustomParam("isOpenNewTab", Boolean.TRUE);
        getView().showForm(para);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider so the list reads merged live and archive rows.
        args.setListDataProvider(new LogOperactionListProviderImpl());
    }

    public void pagerClick(PagerClickEvent evt) {
    }


    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Cancelling the double click stops the list from opening a log row.
        evt.setCancel(true);

    }

    /**
     * Data provider that pages over the live and archive log entities as one ordered list and
     * builds the QueryBuilder that describes the returned rows.
     */
    class LogOperactionListProviderImpl extends ListDataProvider{

        /**
         * Kept so getLogQueryBuilder can read the merge-row option; it falls back to a new option
         * when the framework never set one.
         */
        private ListUserOption listUserOption;

        @Override
        public void setListUserOption(ListUserOption listUserOption) {
            this.listUserOption = listUserOption;
            super.setListUserOption(listUserOption);
        }

        public DynamicObjectCollection getData(int start, int limit) {

            // getLogData already stores the combined count. getDataCount then repeats both counts
            // and stores the same sum again before the page is placed in the query result.
            DynamicObjectCollection logData = getLogData(start, limit);
            int dataCount = getDataCount();
            this.getQueryResult().setDataCount(dataCount);
            this.getQueryResult().setCollection(logData);

            return logData;
        }

        private QFilter[] getQfilter(){
            // The filters come from the page cache as a JSON list of serialized QFilter strings.
            // When that value is absent or empty, the list's own filters are used.
            String filterJson = LogOperactionListPlugin.this.getPageCache().get("filter");
            // getQFilters() is read twice here; a null list gives a null array.
            QFilter[] filter = getQFilters() == null ? null : getQFilters().toArray(new QFilter[0]);
            if(StringUtils.isNotEmpty(filterJson)){
                // Each element is one serialized QFilter; the array is sized to the list, so an
                // empty JSON list gives an empty array.
                List<String> list  =  SerializationUtils.fromJsonString(filterJson, List.class);
                filter = new QFilter[list.size()];
                int i=0;
                for (String  qfilterStr: list) {
                    filter[i++] = QFilter.fromSerializedString(qfilterStr);
                }
            }
            return filter;
        }

        public int getDataCount() {
            ORM orm = ORM.create();
            // The total is the sum of matching rows in both entities; getQfilter() is parsed again
            // for each of the two counts.
            return  orm.count(this.getClass().getName(), ENTITY_LOG_OPERATION,getQfilter() ) + orm.count(this.getClass().getName(), ENTITY_LOG_ARCHIVE, getQfilter());
        }

        private DynamicObjectCollection getLogData(int start, int limit){

            // Fixed select list for both entities; fseq is a literal blank column, and the user,
            // bizapp, bizobj and org names are read through their references.
            String selectList = "id, ' ' fseq, user.name,bizapp.name,bizobj.name,optime,clienttype,clientip,archivetime,opname,opdescription,clientname,org.name";
            String orderBys =  "optime desc";
            int count = 0;
            int countArchive = 0;
            ORM orm = ORM.create();
            QFilter[] filters = getQfilter();
            // The builder is not used to query here; it describes the returned fields and keys for
            // cacheDataSet.
            QueryBuilder queryBuilder = getLogQueryBuilder(start,limit);
            count = orm.count(this.getClass().getName(), ENTITY_LOG_OPERATION,filters);
            countArchive = orm.count(this.getClass().getName(), ENTITY_LOG_ARCHIVE, filters);
            DynamicObjectCollection colOperations = null;
            // Each table gives its first start + limit rows; their union is ordered again and cut to
            // the page, so the offset and the limit apply to the combined ordering.
            try (DataSet ds = orm.queryDataSet(this.getClass().getName(), ENTITY_LOG_OPERATION, selectList, filters, orderBys, 0, start + limit)) {
                try (DataSet dsArchive = orm.queryDataSet(this.getClass().getName(), ENTITY_LOG_ARCHIVE, selectList, filters, orderBys, 0, start + limit)) {
                    // With start 100 and limit 50, each table returns up to 150 rows. The union of
                    // up to 300 rows is sorted by optime desc, and range keeps rows 101 to 150 of
                    // the merged order.
                    try (DataSet dsUnion = ds.union(dsArchive).orderBy(new String[] {orderBys}).range(start, limit)) {
                        // Rows are cached under the current page id and converted into a
                        // DynamicObjectCollection shaped by the query builder.
                        String pageId = PageRowCacheUtils.getPageId();
                        PageRowCacheUtils.touchFlag();
                        colOperations = LogOperactionListutils.cacheDataSet(this.getClass().getName(), pageId, queryBuilder, dsUnion);
                    }
                }
            }
            this.getQueryResult().setDataCount(count+countArchive);
            return colOperations;

        }

        /**
         * Builds the query description from the list's columns. Each column is registered on a new
         * QueryObject type and sorted into the select, sequence, summary, sort and decimal lists.
         * The order, keys, filters, paging and merge-row flag are then set on the builder.
         */
        QueryBuilder getLogQueryBuilder(int start, int limit)
        {
            QueryBuilder queryBuilder = new QueryBuilder();
            List<String> selectFields = new ArrayList<>();
            List<String> sortFields = new ArrayList<String>();
            List<ListField> summaryFields = new ArrayList();
            List<ListField> decimalFields = new ArrayList();

            String seqField = null;
            // 返回的动态对象元数据
            DynamicObjectType dt = new MainEntityType();

            // 注册元数据属性
            dt.setName("QueryObject");

            for (ListField listField : getListFields()) {
                String fieldName = registerLogProperty(dt, listField);
                if (fieldName == null) {
                    continue;
                }

                // The sequence column is kept out of the select list; a later sequence column
                // replaces an earlier one, and duplicate select names are added once.
                if (listField.isSeq()) {
                    seqField = fieldName;
                } else if (!selectFields.contains(fieldName)) {
                    selectFields.add(fieldName);
                }

                if (listField.getSummary() == 1) {
                    summaryFields.add(listField);
                }

                if ((listField.getSortType() != null) && (listField.getSortType() != SortType.NotOrder) &&
                        (sortFields.stream().noneMatch(sort -> sort.startsWith(listField.getFieldName() + " "))))
                {
                    // A field already sorted by an earlier column is not added again.
                    sortFields.add(String.format("%s %s", listField.getFieldName(), listField.getSortType().name()));
                }

                FilterField filterField = FilterField.create(getEntityType(), listField.getListFieldKey());
                if ((filterField != null) && (filterField.getFieldProp() instanceof DecimalProp)) {
                    decimalFields.add(listField);
                }
            }

            // An explicit order expression from the list wins. Otherwise the columns' sort types
            // are used, and when none are set the entity's number field (basedata) or bill number
            // (bill) is used.
            String orderBy = String.join(",", sortFields);
            if (StringUtils.isNotBlank(getOrderByExpr()))
                orderBy = getOrderByExpr();
            else if (StringUtils.isBlank(orderBy)) {
                if ((getEntityType() instanceof BasedataEntityType)) {
                    BasedataEntityType basedataEntityType = (BasedataEntityType)getEntityType();
                    orderBy = String.format("%s", basedataEntityType.getNumberProperty());
                }
                else if ((getEntityType() instanceof BillEntityType)) {
                    BillEntityType billEntityType = (BillEntityType)getEntityType();
                    orderBy = String.format("%s", billEntityType.getBillNo());
                }

                // With more than one key field, the second key's entry is also ordered by seq; for
                // example, keys id and entryentity.id with bill number billno give
                // billno,entryentity.seq.
                if ((getPKFields().size() > 1) && (StringUtils.isNotBlank(orderBy)))
                    orderBy = orderBy + "," + getPKFields().get(1).getFieldName().split("\\.")[0] + ".seq";
                else if ((getPKFields().size() > 1) && (StringUtils.isBlank(orderBy))) {
                    orderBy = getPKFields().get(1).getFieldName().split("\\.")[0] + ".seq";
                }

            }

            List<ListField> myPKFields = new ArrayList<>(getPKFields());
            queryBuilder.setDecimalFields(decimalFields);
            queryBuilder.setSumFields(summaryFields);
            queryBuilder.setEntityName(getEntityType().getName());
            queryBuilder.setEntityType(getEntityType());
            queryBuilder.setSelectFields(String.join(",", selectFields));
            queryBuilder.setPkFields(myPKFields);
            queryBuilder.setSeqField(seqField);
            queryBuilder.setReturnEntityType(dt);
            queryBuilder.setStart(start);
            queryBuilder.setLimit(limit);
            // getQFilters() is dereferenced here, so this method needs a non-null filter list.
            queryBuilder.setFilters(getQFilters().toArray(new QFilter[0]));
            queryBuilder.setOrderBys(orderBy);
            //判断单据是否有合并行
            if(listUserOption == null){
                listUserOption = new ListUserOption();
            }
            queryBuilder.setMergeRow(listUserOption.isMergeRow());
            return queryBuilder;

        }

        public int getRealCount()
        {
            // Builds the full column description with start 0 and limit -1 before counting.
            QueryBuilder queryBuilder = getLogQueryBuilder(0,-1);
            return CountQuery.getCount(queryBuilder);
        }

        public int getBillDataCount()
        {
            QueryBuilder queryBuilder = getLogQueryBuilder(0,-1);
            return CountQuery.getBillDataCount(queryBuilder);
        }

        public List<SummaryResult> getSummaryResults()
        {
            QueryBuilder queryBuilder = getLogQueryBuilder(0,-1);
            // Summaries use the columns collected as summary fields in getLogQueryBuilder.
            return SumQuery.getSummaryResults(queryBuilder);
        }

        /**
         * Picks the property that backs a column. A sequence column gets a fresh Integer property
         * defaulting to 0, and other columns are looked up on the entity. Simple and complex
         * properties go to their overloads, and anything else, including a missing property,
         * throws fieldNotExist.
         */
        private String registerLogProperty(DynamicObjectType dt, ListField listField)
        {
            IDataEntityProperty srcFieldProp;
            if (listField.isSeq())
                srcFieldProp = new DynamicSimpleProperty(listField.getFieldName(), Integer.class, 0);
            else {
                srcFieldProp = getLogSelectProp(listField.getFieldName());
            }

            if ((srcFieldProp instanceof ISimpleProperty))
                return registerLogProperty(dt, listField, (ISimpleProperty)srcFieldProp);
            if ((srcFieldProp instanceof IComplexProperty)) {
                return registerLogProperty(dt, listField, (IComplexProperty)srcFieldProp);
            }
            throw new KDException(BosErrorCode.fieldNotExist, new Object[] { getEntityType().getName(), listField.getFieldName() });
        }

        /**
         * Resolves a dotted key through entry or join properties: for entryentity.qty the entry's
         * item type supplies qty, and a third part is looked up in a sub-entry. If this yields
         * null, the full key is tried on the entity. A single key equal to the primary key name
         * returns the primary key property.
         */
        private IDataEntityProperty getLogSelectProp(String key) {
            IDataEntityProperty prop;
            String[] keys = key.split("\\.");
            if (keys.length > 1) {
                prop = getEntityType().findProperty(keys[0]);
                if ((prop instanceof EntryProp)||(prop instanceof JoinProperty)) {
                    prop = ((ICollectionProperty)prop).getItemType().getProperties().get(keys[1]);
                    if ((prop instanceof SubEntryProp)) {
                        prop = ((SubEntryProp)prop).getItemType().getProperties().get(keys[2]);
                    }
                }

                if (prop == null)
                    prop = getEntityType().findProperty(key);
            }
            else if (getEntityType().getPrimaryKey().getName().equals(key))
                prop = getEntityType().getPrimaryKey();
            else {
                prop = getEntityType().findProperty(key);
            }
            return prop;
        }

        private String registerLogProperty(DynamicObjectType dt, ListField listField, ISimpleProperty srcFieldProp)
        {
            String propName = listField.getFieldName();
            // A property already registered under the same name is reused, so repeated columns
            // share one property.
            DynamicProperty property = dt.getProperty(propName);
            if (property == null)
            {
                Class propertyType = srcFieldProp.getPropertyType();
                // Localized strings are carried as plain String values in the returned rows.
                if (propertyType == ILocaleString.class) {
                    propertyType = String.class;
                }

                DynamicSimpleProperty simpleProp;
                // Item class type properties are copied with their item type map so the returned
                // value keeps its type choices.
                if ((srcFieldProp instanceof ItemClassTypeProp)) {
                    ItemClassTypeProp newProp = new ItemClassTypeProp();
                    ItemClassTypeProp srcProp = (ItemClassTypeProp)srcFieldProp;
                    newProp.getItemTypes().putAll(srcProp.getItemTypes());
                    newProp.setName(propName);
                    simpleProp = newProp;
                }else {
                    simpleProp = new DynamicSimpleProperty(propName, propertyType, null);
                }

                // Only the first key field marks the new property as the primary key.
                if (getPKFields().get(0).getFieldName().equalsIgnoreCase(listField.getFieldName())) {
                    simpleProp.setPrimaryKey(true);
                }

                simpleProp.setDbType(srcFieldProp.getDbType());
                property = dt.registerSimpleProperty(simpleProp);
            }

            listField.setFieldProp(property);
            listField.setSrcFieldProp(srcFieldProp);

            // Key fields with the same name as the column are bound to the same property.
            for (ListField pkField : getPKFields()) {
                if (propName.equalsIgnoreCase(pkField.getFieldName())) {
                    pkField.setFieldProp(property);
                    pkField.setSrcFieldProp(srcFieldProp);
                }
            }

            for (ListField keyField : getPKFields()) {
                if (propName.equalsIgnoreCase(keyField.getFieldName())) {
                    keyField.setFieldProp(property);
                    keyField.setSrcFieldProp(srcFieldProp);
                }
            }
            return propName;
        }

        private String registerLogProperty(DynamicObjectType dt, ListField listField, IComplexProperty srcFieldProp)
        {
            // Named by its ORM full name; the reference id goes in a companion property named
            // after the source with _Id appended.
            String propName = FilterField.buildPropORMFullName(srcFieldProp);
            DynamicProperty property = dt.getProperty(propName);
            if (property == null) {
                String refIdPropName = srcFieldProp.getName() + "_Id";

                // A new instance of the source's own property class is created, marked dbIgnore,
                // and used through the BasedataProp type.
                BasedataProp baseProp = (BasedataProp)TypesContainer.createInstance(srcFieldProp.getClass());
                baseProp.setName(propName);
                baseProp.setDbIgnore(true);
                baseProp.setRefIdPropName(refIdPropName);

                // For item class properties, the type property name is widened to its full field
                // name when the entity resolves it; other properties copy the complex type
                // instead.
                if ((baseProp instanceof ItemClassProp)) {
                    String itemTypePropName = ((ItemClassProp)srcFieldProp).getTypePropName();
                    if (StringUtils.isNotBlank(itemTypePropName)) {
                        FilterField itemTypeFld = FilterField.create(getEntityType(), itemTypePropName);
                        if (itemTypeFld != null) {
                            itemTypePropName = itemTypeFld.getFullFieldName();
                        }
                    }
                    ((ItemClassProp)baseProp).setTypePropName(itemTypePropName);
                }else{
                    baseProp.setComplexType(srcFieldProp.getComplexType());
                }

                // Flex properties also keep the flex type id and base property key.
                if ((baseProp instanceof FlexProp)) {
                    ((FlexProp)baseProp).setFlexTypeId(((FlexProp)srcFieldProp).getFlexTypeId());
                    ((FlexProp)baseProp).setBasePropertyKey(((FlexProp)srcFieldProp).getBasePropertyKey());
                }

                dt.addProperty(baseProp);
                property = baseProp;

                // The source's reference id property is cloned and registered as a simple property
                // on the result type.
                DynamicSimpleProperty refIdProp = (DynamicSimpleProperty)EntityItemTypes.clone(((BasedataProp)srcFieldProp).getRefIdProp());
                baseProp.setRefIdProp(refIdProp);
                dt.registerSimpleProperty(refIdProp);
            }

            // Unlike the simple overload, this one does not rebind key fields.
            listField.setFieldProp(property);
            listField.setSrcFieldProp(srcFieldProp);

            return propName;
        }


    };

}
