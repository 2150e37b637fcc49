/*
 * Backs a list page of machine operation logs. It narrows the operation-time filter choices,
 * refuses operation-time ranges longer than a tenant-set month limit, sorts rows by operation time
 * newest first, caps the page size, and routes toolbar clicks to the archive, settings, history
 * and upgrade forms. The month limit from getQueryMonthInterval feeds both filterContainerInit and
 * setFilter through check. An upgrade confirmation flows from confirmCallBack to doUpgrade, which
 * marks the upgrade in a distributed cache and submits a background task under a distributed lock.
 * An inner data provider reads one page from the live and archive log entities, merges the rows by
 * operation time and caches them.
 */
package kd.bos.log.formplugin;

import java.lang.reflect.Field;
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
import kd.bos.context.RequestContext;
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.list.query.impl.CountQuery;
import kd.bos.list.query.impl.SumQuery;
import kd.bos.log.utils.LogOperactionListutils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;

/**
 * 上机操作日志列表插件
 */
public class LogOperactionListPluginV2 extends AbstractListPlugin implements PagerClickListener {
     private static Log logger = LogFactory.getLog(LogOperactionListPluginV2.class);
     
     public static final String ENTITY_LOG_SETTING = "bos_log_appsetting";
     /**
      * 日志实体ID*/
     public static final String ENTITY_LOG_OPERATION 	= "bos_log_operation_web";
     // 日志配置检查间隔时间对应的key
     private static final String LOG_INTERVAL = "bos.svc.log.interval";
     
     /**
      * Archive log entity. The provider counts and queries it with the same filters as
      * ENTITY_LOG_OPERATION, so both stores appear as one list.
      */
     public static final String ENTITY_LOG_ARCHIVE 	= "bos_log_archive"; 
     
     /**
      * 列表查询的字段*/
     private final static String QUERY_COLUMN[] = {
    		 "FID",//ID,分库字段
    		 "FUSERID",//操作用户
    		 "FBIZAPPID",//业务应用id
    		 "FORGID",//组织id
    		 "FBIZOBJID",//操作业务对象
    		 "FCLIENTIP",//客户端IP
    		 "FCLIENTTYPE",//客户端的类型
    		 "FOPTIME",//操作时间
    		 "FOPNAMEE",//操作名称
    		 "FOPDESCRIPTIONE",//操作描述
    		 "FCLIENTNAMEE",//客户端描述
    		 "FUSERNAME",//用户名
    		 "FBIZAPPNAME",//业务应用名称
    		 "FBIZOBJNAME", //档案对象名称
    		 "FORGNAME", // 组织名称
    		 "FMODIFYBILLID",
    		 "FMODIFYCONTENT",//修改后的内容
    		 "FMODIFYCONTENT_TAG",
    		 "FMODIFYFIELDS",
    		 "FMODIFYBILLNO"
     };
     
     @Override
     public void addClickListeners(String... keys) {
    	 super.addClickListeners(keys);
     }
     
	/**
	 * Cancels every chat event raised from this list.
	 */
	public void chat(ChatEvent e) {
		 e.setCancel(true);
	 }
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs after the base binding, so the 100-row page cap is applied to the bound list
		// control.
		BillList billList = this.getControl("billlistap");
		//操作界面设置最大数
		billList.setMaxPageSize(100);
	}
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
	}
	@SuppressWarnings("unchecked")
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// Both adjustments share one try. A failure, such as the first common filter column not
		// being a date column or a private field not existing, is logged, and base initialization
		// still runs.
		try {
			List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
			//去除时间为近3个月按钮
			List<ComboItem> comboItems = ((CommonDateFilterColumn) commonFilterColumns.get(0)).getComboItems();
			for (Iterator<ComboItem> iterator = comboItems.iterator(); iterator.hasNext(); ) {
				ComboItem comboItem = iterator.next();
				// Only the first item with value 24 is removed, and the loop stops right after it.
				if(("24").equals(comboItem.getValue()) && getQueryMonthInterval() < 3) {
					iterator.remove();
					break;
				}
			}
			
			//操作时间只保留以下比较类型
			List<String> ids = Arrays.asList("1", "13", "11", "10", "61", "63", "92", "24");

			// The scheme filter view is a private field of the event, so it is read by reflection.
			// A missing field raises NoSuchFieldException, which the catch below handles.
			FilterContainerInitEvent event = args.getFilterContainerInitEvent();

			Field field = event.getClass().getDeclaredField("schemeFilterView");
			field.setAccessible(true);
			SchemeFilterView schemeFilterView = (SchemeFilterView) field.get(event);
			List<FilterColumn> filterColumns = schemeFilterView.getFilterColumns();
			// Only the column whose field name is optime has its compare types narrowed. Other
			// columns keep their full lists.
			for (FilterColumn column : filterColumns) {
				if (("optime").equals(column.getFieldName())) {
					SchemeFilterColumn schemeFilterColumn = (SchemeFilterColumn) column;
					Field compareTypesField = schemeFilterColumn.getClass().getDeclaredField("compareTypes");
					compareTypesField.setAccessible(true);
					List<CompareType> compareTypes = (List<CompareType>) compareTypesField.get(schemeFilterColumn);
					// Keeps only the compare types whose id is in ids and changes the column's
					// own list, so the restriction applies to the scheme filter shown to the user.
					compareTypes.removeIf(compareType -> !ids.contains(compareType.getId()));
				}
			}
		} catch (Exception e) {
			logger.error("移除操作时间过去三个月出异常", e);
		}
		// Runs whether or not the adjustments above succeeded.
		super.filterContainerInit(args);
	}

	/**
	 * Checks the operation-time range of the list filters. When check rejects it, a business
	 * exception with a localized message naming the current month limit, for example 3, rejects
	 * the filter.
	 */
	public void setFilter(SetFilterEvent e)
    {
    	List<QFilter> qfilters=e.getQFilters();
    	if(!check(qfilters)) {
    		throw new KDBizException(String.format(ResManager.loadKDString("操作时间查询范围不能超过%d个月。", "LogOperactionListPlugin_0", "bos-log-formplugin", new Object[0]), getQueryMonthInterval()));
    	} 
    }
	
	//只保留日志配置的近3个月查询修改逻辑
	private int getQueryMonthInterval() {
    	// Reads the tenant property on each call. Only the exact text true turns the limit on and
    	// gives 3. Any other value, a missing property or a lookup exception gives 100, so a
    	// failed lookup falls back to the wide limit.
    	try {
			String tenantId = RequestContext.get().getTenantId();
			String logInterval = SystemPropertyUtils.getProptyByTenant(LOG_INTERVAL, tenantId);
			//没有这个属性或者属性值不为true，则可以查询全部数据，否则限制查询三个月的数据
			if(!"true".equals(logInterval)) {
				return 100;
			}
			return 3;
		} catch (Exception ex) {
			logger.error(ex.getMessage());
			return 100;
		}
    }
	
	@SuppressWarnings("unused")
	private boolean check(List<QFilter> qfilters) {
		// The limit is read once per call and later multiplied by 31 days. A 3-month limit allows
		// up to 93 days, and 100 months allows 3100.
		int intervalMonth = getQueryMonthInterval();
		if(qfilters==null||qfilters.isEmpty()) {
    		return true; //无过滤条件，交给其他条件拦截处理
    	}
		
		boolean checkResult=true;
    	//遍历比较查询时间
    	for(int i=0;i<qfilters.size();i++) {
    		QFilter filter=qfilters.get(i);
    		// Each optime filter is swapped into index 0 of the caller's list. This changes the
    		// same list that setFilter received.
    		if("optime".equals(filter.getProperty())) {
    			//将时间查询过滤条件放在第一个
    			QFilter firstFilter = qfilters.get(0);
    			qfilters.set(0,filter);
    			qfilters.set(i, firstFilter);
    			String filterStr=filter.toString();
    			List<QFilter.QFilterNest> qfilterNests = filter.getNests(true);
            	// An optime filter with no nested conditions is left unchecked. The loop moves on
            	// to the next filter.
            	if((qfilterNests == null) || (qfilterNests.isEmpty())) {
            		continue ;
            	}

            	String startTime=null;
            	String endTime=null;
            	// Reads the start and end times from the filter text as the first and second
            	// quoted literals: skip to after the first quote, read up to the closing quote,
            	// step over the closing quote and the next opening quote, then read the second
            	// value. A filter text with fewer quotes makes
            	// indexOf return -1 and substring throw, which is outside the try below.
            	filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
            	startTime = filterStr.substring(0, filterStr.indexOf('\''));
            	filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
            	filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
            	endTime = filterStr.substring(0, filterStr.indexOf('\''));

            	try {
    				// Both values must match yyyy-MM-dd HH:mm:ss; any other form goes to the
    				// catch, which lets the query pass, as a range over the limit has already
    				// refused it.
    				DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    				LocalDateTime start=LocalDateTime.parse(startTime,format);
    				LocalDateTime end=LocalDateTime.parse(endTime,format);
    				// Counts whole days between the bounds. With a 3-month limit, 94 days is over
    				// 93 and returns false, while exactly 93 days passes.
    				long days = ChronoUnit.DAYS.between( start, end );
    				if(days>(intervalMonth*31)) {//此处用31天是否大于1月，可能在极限情况有误差
    					return false;
    				}
    				else {
    					checkResult=true;
    				}
    			} catch (Exception px) {
    				logger.error(px);
    				return checkResult;
    			}
    		}
    	}
		// True when no parsed optime range was over the limit. The first over-limit range ends the
		// loop early with false.
		return checkResult;
    	
	}
	@Override
	public void initialize() {
		// The default order is set before super.initialize(), so the first load already has it.
		BillList billList = getControl("billlistap");
		//操作界面默认数据倒叙
		billList.setOrderBy("optime desc");
		super.initialize();
	}
	/**
	 * Handles only operations whose source is a FormOperate. Keys match case-insensitively:
	 * logarchive opens the archive settings form and archive_search opens the archived log list,
	 * each in a new main tab. Any other key does nothing.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		
		//判断当前的操作事件是否是工具栏的按钮点击事件
		if (args.getSource() instanceof FormOperate) {
			FormOperate formOperate = (FormOperate) args.getSource();
			//拿到按钮标识
			String operateKey = formOperate.getOperateKey();
			if("logarchive".equalsIgnoreCase(operateKey)){
				//链接 操作日志归档设置页面
		         FormShowParameter parameter = new FormShowParameter();
		         parameter.setFormId("bos_log_etl_page");
		         parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		         parameter.getOpenStyle().setTargetKey("");
		         parameter.setCaption(ResManager.loadKDString("上机操作日志归档设置", "LogOperactionListPlugin_10", "bos-log-formplugin", new Object[0]));
		         this.getView().showForm(parameter);
			}else if ("archive_search".equalsIgnoreCase(operateKey)) {
				//查询归档
		         ListShowParameter parameter = new ListShowParameter();
		         parameter.setBillFormId("bos_log_archive_new");
		         parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		         parameter.getOpenStyle().setTargetKey("");
		         parameter.setCaption(ResManager.loadKDString("上机操作归档日志", "LogOperactionListPlugin_9", "bos-log-formplugin", new Object[0]));
		         this.getView().showForm(parameter);
			}
		}
		
		
	} 
	/**
	 * Dispatches toolbar items after the base handling. Two keys share the settings form,
	 * baritemap does nothing here, and unmatched keys take no action.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()){
			case "bar_sync_log"://升级上机操作日志
				showUpgradeProgress();
				break;
			case "bar_set"://日志记录设置
			case "bar_logset"://日志记录设置
				showLogOperationSet();
				break;
			case "baritemap"://日志来源数据
			{
				break;
			}
			case "history_operation_log": {
				openHistoryLog();
				break;
			}
		}
	}

	/**
	 * The page id joins the form id with the main view's page id, giving one history list per main
	 * page. If a view with that id already exists, it is activated and re-sent to the client
	 * instead of opening a second tab.
	 */
	private void openHistoryLog() {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId("bos_log_operation");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		String mainPageId = getView().getMainView().getPageId();
		String formPageId = "bos_log_operation"+mainPageId;
		parameter.setPageId(formPageId);
		IFormView formView = this.getView().getViewNoPlugin(formPageId);
		if (formView != null) {
			formView.activate();
			this.getView().sendFormAction(formView);
		} else {
			this.getView().showForm(parameter);
		}
	}

	/**
	 * Opens the upgrade form as a modal with a custom flag. It is reached from the toolbar and
	 * again after doUpgrade submits the task.
	 */
	private void showUpgradeProgress() {
		FormShowParameter para = new FormShowParameter();
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setFormId("bos_log_upgrade_new");
		para.setCustomParam("isOpenNewTab",true);
		getView().showForm(para);
	}

	/**
	 * Reads the upgrade status from the first row of the log settings table on the log route. An
	 * empty table, a null status or any value other than the FINISH value gives false. The data
	 * set closes on every path.
	 */
	public boolean isUpgradeFinish() {
		try(DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log, "SELECT FUPGRADESTATUS FROM T_LOG_APPSETTING")) {
			if(dataSet.isEmpty()) {
				return false;
			}
			Object upgradeStatus = dataSet.next().get("FUPGRADESTATUS");
			if (upgradeStatus != null) {
				if (LogUpdateTask.UpgradeStatusEnum.FINISH.getValue().equals(String.valueOf(upgradeStatus))) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Both callback ids, retry after a failed upgrade and first confirmation, run the same
	 * doUpgrade, and only when the answer is Yes. Other callbacks reach only the base handler.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if(StringUtils.equalsIgnoreCase("upgrade_retry", messageBoxClosedEvent.getCallBackId())){
			if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
				logger.info("日志升级失败，用户点击确认进行重试");
				doUpgrade();
			}
		}else if(StringUtils.equalsIgnoreCase("upgrade_sure", messageBoxClosedEvent.getCallBackId())){
			if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
				logger.info("用户点击确认进行升级，开始进行日志升级");
				doUpgrade();
			}
		}
	}

	/**
	 * Holds a distributed lock while it marks the upgrade as in progress, submits LogUpdateTask
	 * once to a thread pool and shows the progress form. The finally block releases the lock even
	 * if a step throws, and skips the release when DLock.create itself failed.
	 */
	private void doUpgrade(){
		DLock lock = null;
		try {
			lock = DLock.create("base_log_sync_lock_do");
			lock.lock();
			RedisSessionlessCache cache = (RedisSessionlessCache)CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bos_log_sync",new DistributeCacheHAPolicy(true, true));
			// The key is the task's cache prefix plus a fixed suffix. The two-day expiry drops the
			// upgrading mark if nothing else replaces it.
			cache.put(LogUpdateTask.getLogCacheKeyPrefix() + "bos-base-log-upgrading", LogUpdateTask.UpgradeStatusEnum.UPGRADING.getValue(), 2, TimeUnit.DAYS);
			ThreadPools.executeOnce("upgrade-log", new LogUpdateTask());
			showUpgradeProgress();
		}finally {
			if (null != lock) {
				lock.unlock();
			}
		}
	}
	
	/**
	 * Opens the settings form as a modal and passes it the new-tab flag, the hidden-time flag and
	 * user type 9.
	 */
	private void showLogOperationSet() {
		FormShowParameter para = new FormShowParameter();
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setFormId("bos_log_settings");
		para.setCustomParam("isOpenNewTab",true);
		para.setCustomParam("hiddenTime",true);
		para.setCustomParam("usertype", "9");
		getView().showForm(para);
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
				
		super.beforeCreateListDataProvider(args);
	}

	public void pagerClick(PagerClickEvent evt) {
		
	}
	 /**
	  * Cancels row double-clicks, so the list's default double-click action does not run on a log
	  * row.
	  */
	 public void listRowDoubleClick(ListRowClickEvent evt) {
		 evt.setCancel(true);

	 }	 

	/**
	 * Data provider that shows the live and archive log entities as one list. getData fetches a
	 * merged page and a combined count using filters from the page cache key filter. The
	 * query-builder methods rebuild a select type from the list fields for counts and sums.
	 */
	class LogOperactionListProviderImpl extends ListDataProvider {
		/**
		 * Kept so getLogQueryBuilder can read the merge-row option. It is replaced with a default
		 * option when none was set.
		 */
		private ListUserOption listUserOption;
		 
		@Override
		public void setListUserOption(ListUserOption listUserOption) {
			this.listUserOption = listUserOption;
			super.setListUserOption(listUserOption);
		}

		/**
		 * Sets the combined count of both entities on the query result after getLogData has stored
		 * the same sum, then returns the merged page.
		 */
		public DynamicObjectCollection getData(int start, int limit) {
			// 查询操作日志和归档日志两个表中的数据
			DynamicObjectCollection logData =getLogData(start, limit);
		   int dataCount = getDataCount();
			getQueryResult().setDataCount(dataCount);
			getQueryResult().setCollection(logData);
			return logData;
		}
		
		//获取页面缓存中的查询条件
		private QFilter[] getQfilter(){
			// The cache holds a JSON list of serialized QFilter strings, and each one is rebuilt
			// in order. With no cached value the result is null, and it is passed as is to the
			// count and query calls.
			String filterJson = LogOperactionListPluginV2.this.getPageCache().get("filter");
			QFilter[] filter=null;
			if (StringUtils.isNotEmpty(filterJson)) {
			  List<String> list = SerializationUtils.fromJsonString(filterJson, List.class);
			  filter = new QFilter[list.size()];
			  int i = 0;
			  for (String qfilterStr : list) {
			    filter[i++] = QFilter.fromSerializedString(qfilterStr);
			  }
			}
			return filter;
		}
		public int getDataCount() {
			ORM orm = ORM.create();
			// Each count reloads the filters from the page cache. The total is a plain sum: 120
			// live rows and 30 archived rows give 150.
			int opLength =  orm.count(this.getClass().getName(), ENTITY_LOG_OPERATION, getQfilter());
			int archivesLength =  orm.count(this.getClass().getName(), ENTITY_LOG_ARCHIVE, getQfilter());

			return opLength + archivesLength;
		}
	 
		/**
		 * 获得日志数据
		 * @param start
		 * @param limit
		 * @return
		 */
		private DynamicObjectCollection getLogData(int start, int limit) {
			
			// 可以先直接去调用orm框架查出来
			String selectList= "id, ' ' fseq, user.name,bizapp.name,bizobj.name,optime,clienttype,clientip,archivetime,opname,opdescription,clientname,org.name";
	        String orderBys="optime desc";
	        ORM orm = ORM.create();
	        QFilter[] filters = getQfilter();
	        // Describes the list's own fields and is handed, with the merged rows, to the caching
	        // step.
	        QueryBuilder queryBuilder = getLogQueryBuilder(start, limit);
			// Both entities give their first start + limit rows; the union is ordered again and cut
			// to the page: with start 20 and limit 20, rows 20 to 39 of the combined ordering.
			int count = orm.count(this.getClass().getName(), ENTITY_LOG_OPERATION, filters);
			int countArchive = orm.count(this.getClass().getName(), ENTITY_LOG_ARCHIVE, filters);
			DynamicObjectCollection colOperations = null;
			try(DataSet ds = orm.queryDataSet(this.getClass().getName(), ENTITY_LOG_OPERATION, selectList, filters,
					orderBys, 0, start + limit)) {
				try(DataSet dsArchive = orm.queryDataSet(this.getClass().getName(), ENTITY_LOG_ARCHIVE, selectList,
						filters, orderBys, 0, start + limit)) {
					try(DataSet dataSet = ds.union(dsArchive).orderBy(new String[] {orderBys}).range(start, limit)) {
						// The refresh flag is touched first. The merged rows are then cached under
						// the current page id, and the cached collection becomes the returned
						// page.
						String pageId = PageRowCacheUtils.getPageId();
						PageRowCacheUtils.touchFlag();//触发刷新同步缓存的标识
						colOperations = LogOperactionListutils.cacheDataSet(this.getClass().getName(), pageId, queryBuilder, dataSet);
					}
				}
			}
			// The pager total is the sum of both entities' counts for the same filters.
			getQueryResult().setDataCount(count + countArchive);
			return colOperations;
		}
		
		
		/**
		 * Builds a query description from the list fields. Each field is registered on a fresh
		 * QueryObject type. It is selected once unless it is the sequence field, summed when its
		 * summary flag is 1, sorted unless its name is already sorted, and marked decimal when its
		 * filter field is a DecimalProp.
		 */
		QueryBuilder getLogQueryBuilder(int start,
				int limit) {
			QueryBuilder queryBuilder = new QueryBuilder();
			List<String> selectFields = new ArrayList<>();
			List<String> sortFields = new ArrayList<>();
			List<ListField> summaryFields = new ArrayList<>();
			List<ListField> decimalFields = new ArrayList<>();

			DynamicObjectType dt = new MainEntityType();
			dt.setName("QueryObject");
			String seqField = null;

			for (ListField listField : getListFields()) {
				String fieldName = registerLogProperty(dt, listField);
				if (fieldName == null)
					continue;
				if (listField.isSeq()) {
					seqField = fieldName;
				} else {
					if (!selectFields.contains(fieldName)) {
						selectFields.add(fieldName);
					}
				}
				if (listField.getSummary() == 1) {
					summaryFields.add(listField);
				}
				// The noneMatch test keeps one sort entry per field name. Two list fields on
				// optime with a sort type produce a single optime entry, using the first field's
				// sort type name.
				if (listField.getSortType() != null
						&& listField.getSortType() != SortType.NotOrder
						&& sortFields.stream().noneMatch(sort -> sort.startsWith(listField.getFieldName() + " ")))

				{
					sortFields.add(String.format("%s %s",
							listField.getFieldName(),
							listField.getSortType().name()));
				}
				FilterField filterField = FilterField.create(
						getEntityType(),
						listField.getListFieldKey());
				if ((filterField != null)
						&& (filterField.getFieldProp() instanceof DecimalProp)) {
					decimalFields.add(listField);
				}
			}

			// Order precedence: a fixed order expression wins, then the joined sort fields. If
			// both are empty, the number property is used for base data or the bill number for
			// bills, and the second key field's entry seq is appended, or used alone when no
			// number was found.
			String orderBy = String.join(",", sortFields);
			//固定排序
			if (StringUtils.isNotBlank(getOrderByExpr())) {
				orderBy = getOrderByExpr();
			} else if (StringUtils.isBlank(orderBy)) {
				if (getEntityType() instanceof BasedataEntityType) {
					BasedataEntityType basedataEntityType = (BasedataEntityType) getEntityType();
					orderBy = String.format("%s", basedataEntityType
							.getNumberProperty());
				} else if (getEntityType() instanceof BillEntityType) {
					BillEntityType billEntityType = (BillEntityType) getEntityType();
					orderBy = String.format("%s", billEntityType.getBillNo());
				}
				if (getPKFields().size() > 1 && StringUtils.isNotBlank(orderBy)) {
					// Example: with bill number billno and a second key field entryentity.id, the
					// order becomes billno,entryentity.seq.
					orderBy = orderBy
							+ ","
							+ getPKFields().get(1).getFieldName().split("\\.")[0]
									+ ".seq";
				} else if (getPKFields().size() > 1
						&& StringUtils.isBlank(orderBy)) {
					orderBy = getPKFields().get(1).getFieldName().split("\\.")[0]
							+ ".seq";
				}
			}

			// Passed as a new ArrayList, separate from the list that getPKFields returns.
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
			// Filters here come from getQFilters, not from the page-cache filters that getLogData
			// uses.
			queryBuilder.setFilters(getQFilters().toArray(new QFilter[0]));
			queryBuilder.setOrderBys(orderBy);
			
			if(listUserOption == null)
				// support list merge row
				listUserOption = new ListUserOption();
			
			queryBuilder.setMergeRow(listUserOption.isMergeRow());

			return queryBuilder;
		}
		
		public int getRealCount() {
			// Builds with start 0 and limit -1 for counting. getBillDataCount and
			// getSummaryResults use the same form.
			QueryBuilder queryBuilder = getLogQueryBuilder(0, -1);
			return CountQuery.getCount(queryBuilder);
		}
		
		public int getBillDataCount() {
			QueryBuilder queryBuilder = getLogQueryBuilder(0, -1);
			return CountQuery.getBillDataCount(queryBuilder);
		}
		
		public List<SummaryResult> getSummaryResults() {
			return SumQuery.getSummaryResults(getLogQueryBuilder(0, -1));

		}
		
		/**
		 * Picks the source property. A sequence field gets a new Integer property with default 0,
		 * and any other field is looked up by name. Simple and complex sources go to the matching
		 * overload. Anything else, including a missing property, throws fieldNotExist with the
		 * entity name and field name.
		 */
		private String registerLogProperty(DynamicObjectType dt, ListField listField) {

			IDataEntityProperty srcFieldProp;
			if (listField.isSeq())
				srcFieldProp = new DynamicSimpleProperty(listField.getFieldName(), Integer.class, 0);
			else
				srcFieldProp = this.getLogSelectProp(listField.getFieldName());

			if (srcFieldProp instanceof ISimpleProperty)
				return this.registerLogProperty(dt, listField, (ISimpleProperty) srcFieldProp);
			else if (srcFieldProp instanceof IComplexProperty)
				return this.registerLogProperty(dt, listField, (IComplexProperty) srcFieldProp);
			else
				throw new KDException(BosErrorCode.fieldNotExist, new Object[] { getEntityType().getName(), listField.getFieldName() });
		}
		
		private IDataEntityProperty getLogSelectProp(String key) {
			IDataEntityProperty prop;

			// A dotted key whose first part is an entry or join is resolved in that item type. For
			// entryentity.qty the entry's qty property is used, and a sub-entry goes one level
			// deeper with the third part. For user.name, the user property itself is returned.
			// Only a null result falls back to searching the full dotted key.
			String[] keys = key.split("\\.");

			if (keys.length > 1) {
				prop = getEntityType().findProperty(keys[0]);
				if ((prop instanceof EntryProp) || (prop instanceof JoinProperty)) {
					prop = ((ICollectionProperty) prop).getItemType().getProperties().get(keys[1]);
					if (prop instanceof SubEntryProp) {
						prop = ((SubEntryProp) prop).getItemType().getProperties().get(keys[2]);
					}
				}
				if (prop == null)
					prop = getEntityType().findProperty(key);
			} else if (getEntityType().getPrimaryKey().getName().equals(key)) {
				prop = getEntityType().getPrimaryKey();
			} else {
				prop = getEntityType().findProperty(key);
			}

			return prop;
		}
		
		/**
		 * Registers each name once on dt, and a name already present reuses its property. Locale
		 * strings become String columns, and item-class type props are rebuilt with the same item
		 * types. The property is flagged as primary key when the name matches the first key field,
		 * ignoring case. The list field and same-named key fields then point at it.
		 */
		private String registerLogProperty(DynamicObjectType dt, ListField listField, ISimpleProperty srcFieldProp) {
			String propName = listField.getFieldName();
			DynamicProperty property = dt.getProperty(propName);
			DynamicSimpleProperty dynProp;
			if (property == null) {
				Class<?> propertyType = srcFieldProp.getPropertyType();
				if (propertyType == ILocaleString.class) {
					propertyType = String.class;
				}
				if (!(srcFieldProp instanceof ItemClassTypeProp)) {
					dynProp = new DynamicSimpleProperty(propName,
							propertyType, null);
				} else {
					ItemClassTypeProp newProp = new ItemClassTypeProp();
					ItemClassTypeProp srcProp = (ItemClassTypeProp) srcFieldProp;
					newProp.getItemTypes().putAll(srcProp.getItemTypes());
					newProp.setName(propName);
					dynProp = newProp;
				}
				if (getPKFields().get(0).getFieldName()
						.equalsIgnoreCase(listField.getFieldName())) {
					dynProp.setPrimaryKey(true);
				}
				dynProp.setDbType(srcFieldProp
						.getDbType());
				property = dt.registerSimpleProperty(
						dynProp);
			}

			listField.setFieldProp(property);
			listField.setSrcFieldProp(srcFieldProp);

			for (ListField pkField : getPKFields()) {
				if (!propName.equalsIgnoreCase(pkField.getFieldName()))
					continue;
				pkField.setFieldProp(property);
				pkField.setSrcFieldProp(srcFieldProp);
			}

			for (ListField keyField : getPKFields()) {
				if (!propName.equalsIgnoreCase(keyField.getFieldName()))
					continue;
				keyField.setFieldProp(property);
				keyField.setSrcFieldProp(srcFieldProp);
			}

			return propName;
		}
		
		/**
		 * Registers a base data property under the full ORM name, ignored by the database and
		 * linked to a reference id named after the source plus _Id. A clone of the source's ref id
		 * property is registered as a simple column. Item class props take the type property's
		 * full name when FilterField resolves it, and flex props copy the flex type id and base
		 * property key.
		 */
		private String registerLogProperty(DynamicObjectType dt, ListField listField, IComplexProperty srcFieldProp) {
			String propName = FilterField.buildPropORMFullName(
					srcFieldProp);
			DynamicProperty property = dt.getProperty(propName);
			if (property == null) {
				String refIdPropName = srcFieldProp.getName() + "_Id";
				BasedataProp baseProp = (BasedataProp) TypesContainer
						.createInstance(srcFieldProp.getClass());
				baseProp.setName(propName);
				baseProp.setDbIgnore(true);
				baseProp.setRefIdPropName(refIdPropName);
				if (baseProp instanceof ItemClassProp) {
					String itemTypePropName = ((ItemClassProp) srcFieldProp)
							.getTypePropName();
					if (StringUtils.isNotBlank(itemTypePropName)) {
						FilterField itemTypeFld = FilterField.create(
								getEntityType(),
								itemTypePropName);
						if (itemTypeFld != null) {
							itemTypePropName = itemTypeFld.getFullFieldName();
						}
					}
					((ItemClassProp) baseProp)
					.setTypePropName(itemTypePropName);
				} else {
					baseProp.setComplexType(srcFieldProp.getComplexType());
				}
				if (baseProp instanceof FlexProp) {
					((FlexProp) baseProp)
							.setFlexTypeId(((FlexProp) srcFieldProp).getFlexTypeId());
					((FlexProp) baseProp)
							.setBasePropertyKey(((FlexProp) srcFieldProp).getBasePropertyKey());
				}
				dt.addProperty(baseProp);
				property = baseProp;

				DynamicSimpleProperty refIdProp = (DynamicSimpleProperty) EntityItemTypes
						.clone(((BasedataProp) srcFieldProp).getRefIdProp());
				baseProp.setRefIdProp(refIdProp);
				dt.registerSimpleProperty(refIdProp);
			}
			listField.setFieldProp(property);
			listField.setSrcFieldProp(srcFieldProp);

			return propName;
		}
	}
}
