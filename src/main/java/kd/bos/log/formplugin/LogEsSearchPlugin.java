/*
 * Backs a form that pages through operation-log records held in Elasticsearch, filtered by a time
 * range, search-box conditions and a page size. Connection settings and index names are built once
 * and kept in the page cache, and so are the search conditions, which lets each later request
 * reuse them. Every query goes through bindEntryData, which calls getEntryData to run the search,
 * fill a fresh entry collection and update the count labels. It then pushes the rows straight to
 * the client grid. Paging uses search-after values kept by EsSearchPluginCacheUtils, so any change
 * to the filters or the page size must reset the page index and those values before querying
 * again.
 */
package kd.bos.log.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.log.service.elasticsearch.ElasticsearchService;
import kd.bos.log.service.util.EsPropertiesUtils;
import kd.bos.log.utils.EsSearchPluginCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

/**
 * es操作日志查询插件
 */
public class LogEsSearchPlugin extends AbstractFormPlugin implements SearchEnterListener {
    /**
     * Shared by all instances; only failures, and the page-size change event, are logged.
     */
    private static final Log logger = LogFactory.getLog(LogEsSearchPlugin.class);

    /**
     * Toolbar item keys dispatched in itemClick.
     */
    private static final String BUTTON_REFRESH = "refresh";
    private static final String BUTTON_GO_HISTORY = "goback";
    private static final String START_DATE_KEY = "start_date";
    private static final String END_DATE_KEY = "end_date";

    /**
     * Control keys for the paging buttons and labels; NEXT_KEY and PREVIOUS_KEY are matched
     * against the clicked button's key in click.
     */
    private static final String PREVIOUS_KEY = "previous";
    private static final String NEXT_KEY = "next";
    private static final String CURRENT_KEY = "current";
    private static final String TOTAL_NUM_KEY = "total_num_new";
    private static final String PAGE_SELECT_KEY = "pageselect";

    private static final String TOTAL_PAGE_KEY = "totalpage";
    private static final String CURRENT_PAGE_NUM = "pagenum";

    /**
     * Maps the page-size combo's stored value ("1" to "9") to a row count; getPageSelect looks the
     * value up here and falls back to TWENTY when nothing matches.
     */
    public enum PageEnum {
        FIVE("1", 5),
        TEN("2", 10),
        TWENTY("3", 20),
        FIFTY("4", 50),
        ONE_HUNDRED("5", 100),
        TWO_HUNDRED("6", 200),
        FIVE_HUNDRED("7", 500),
        ONE_THOUSAND("8", 1000),
        TEN_THOUSAND("9", 10000),
        ;

        PageEnum(String key, Integer num) {
            this.key = key;
            this.num = num;
        }

        private String key ;
        private Integer num ;

        public String getKey() {
            return key;
        }

        public Integer getNum() {
            return num;
        }
    }


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {
        // 加载es配置
        buildEsConfig();
        // 初始化缓存
        EsSearchPluginCacheUtils.updatePageIndex(this.getPageCache(), EsSearchPluginCacheUtils.Step.INIT);
        EsSearchPluginCacheUtils.initSearchAfterToCache(this.getPageCache());
        // Runs after buildEsConfig above has already put the settings in the page cache, so the
        // query inside reads them back from there.
        bindEntryData(EsSearchPluginCacheUtils.Step.INIT);
        dealLanguage();
    }

    /**
     * For English sessions only: hides labelap6 and sets the labelap4 text to "Page"; other
     * languages keep the form's own texts.
     */
    private void dealLanguage() {
        if (RequestContext.get().getLang() == Lang.en_US) {
            this.getView().setVisible(Boolean.FALSE, "labelap6");
            Label labelPage = this.getView().getControl("labelap4");
            labelPage.setText("Page");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Date now = new Date();
        // Default range is the whole current day in the server's default time zone, e.g.
        // 00:00:00.000 through 23:59:59.999.
        this.getModel().setValue(START_DATE_KEY, getStartOfDay(now));
        this.getModel().setValue(END_DATE_KEY, getEndOfDay(now));
    }

    /**
     * 绑定分录面板的数据
     */
    private void bindEntryData(EsSearchPluginCacheUtils.Step step) {
        Date start = (Date) this.getModel().getValue(START_DATE_KEY);
        Date end = (Date) this.getModel().getValue(END_DATE_KEY);
        if (start == null || end == null) {
            this.getView().showTipNotification(ResManager.loadKDString("时间筛选条件范围不能为空。", "LogEsSearchPlugin_8", "bos-log-formplugin"));
            return;
        }

        MainEntityType met = this.getModel().getDataEntityType();
        EntryGrid entry = this.getView().getControl("entryentity");

        Date now = new Date();
        DateTimeEdit startTimeEdit = this.getView().getControl(START_DATE_KEY);
        DateTimeEdit endTimeEdit = this.getView().getControl(END_DATE_KEY);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The start picker gets today's midnight and the end picker gets the current moment as
        // related dates, both formatted as yyyy-MM-dd HH:mm:ss.
        startTimeEdit.setRelatedDate(simpleDateFormat.format(getStartOfDay(now)));
        endTimeEdit.setRelatedDate(simpleDateFormat.format(now));

        // 用于承载分录数据的实体实例
        DynamicObject dataEntity = (DynamicObject) met.createInstance();
        final DynamicObjectCollection doc = getEntryData(dataEntity, step);
        ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);

        // Reached when the search failed, when no Elasticsearch settings exist, or when there were
        // no hits: the labels read page 1 of 1 and an empty row set and index are sent, so stale
        // rows are cleared.
        if (doc == null || doc.size() <= 0) {
            Label labelPage = this.getView().getControl(TOTAL_PAGE_KEY);
            labelPage.setText(String.format(ResManager.loadKDString("共%d页", "LogEsSearchPlugin_5", "bos-log-formplugin"), 1));
            // 更新页码
            updateLabel(1);
            // 隐藏总条数
            this.getView().setVisible(false, TOTAL_NUM_KEY);

            Map<String, Object> data = new HashMap<>();
            data.put("rows", new ArrayList<>());
            data.put("dataindex", new HashMap<>());
            client.setEntryProperty("entryentity", "data", data);
            return;
        }

        this.getView().setVisible(true, TOTAL_NUM_KEY);

        List<Object> rows = new ArrayList<>();
        // All rows share one entity type, taken from the first row; the running index i gives each
        // row its position for getRowBindValue.
        IDataEntityType entityType = doc.get(0).getDataEntityType();
        int i = 0;
        for (DynamicObject obj : doc) {
            BindingContext bindCtx = new BindingContext(entityType, obj, i++);
            rows.add(entry.getRowBindValue(bindCtx));
        }

        Map<String, Object> data = new HashMap<>();
        data.put("rows", rows);
        data.put("dataindex", entry.getDataIndex());

        client.setEntryProperty("entryentity", "data", data);
    }

    /**
     * Builds the query map with the keys search, opTime, limit and searchAfter, runs it against
     * the comma-joined index list, and turns each hit into a row. It returns null when there is no
     * configuration or when anything throws, and the caller treats null like an empty result.
     */
    private DynamicObjectCollection getEntryData(DynamicObject dataEntity, EsSearchPluginCacheUtils.Step step) {
        DynamicObjectCollection doc = (DynamicObjectCollection)dataEntity.get("entryentity");
        // The collection is cleared first so that a reused entity never carries rows from an
        // earlier page.
        doc.clear();
        ElasticsearchService service = ElasticsearchService.getInstance();
        try {
            // 获取es配置项
            Properties properties = buildEsConfig();
            if (properties == null) {
                return null;
            }
            Map<String, Object> param = new HashMap<>(16);
            // 拼装查询条件
            String searchFields = this.getPageCache().get(searchConditionKey());
            // Skips the conditions when the cache has no entry, an empty string, or the literal
            // text "null"; otherwise the JSON stored by search() is parsed back into a list of
            // field/value maps.
            if (StringUtils.isNotEmpty(searchFields) && !"null".equals(searchFields)) {
                List<Map<String, Object>> condition = JSONObject.parseObject(searchFields, new TypeReference<List<Map<String, Object>>>() {});
                param.put("search", condition);
            }

            // 查询时间范围设置
            String[] searchTime = getSearchTime();
            if (searchTime != null) {
                param.put("opTime", searchTime);
            }

            // 每页选择条数
            Integer limit = getPageSelect();
            param.put("limit", limit);

            // The cache utility uses the step to pick the sort values this page starts after; with
            // INIT this should be the start of the result set.
            Object[] searchAfterCurrent = EsSearchPluginCacheUtils.getSearchAfterFromCache(this.getPageCache(), step);
            // 设置分页查询的searchAfter值
            param.put("searchAfter", searchAfterCurrent);
            // 查询es中我要的索引数据
            SearchHits result = service.search(param, properties.getProperty("index"));
            // 下一页的searchAfter值
            Object[] searchAfterNext = null;

            // Only a fresh query sets the page label back to 1 here; NEXT and PREVIOUS already
            // updated it in click before the query.
            if (EsSearchPluginCacheUtils.Step.INIT == step) {
                Label currentPage = this.getView().getControl(CURRENT_PAGE_NUM);
                currentPage.setText("1");
            }

            if (result != null) {
                SearchHit[] hits = result.getHits();
                // 更新总条数
                Label label = this.getView().getControl(TOTAL_NUM_KEY);
                label.setText(String.format(ResManager.loadKDString("共%d条", "LogEsSearchPlugin_1", "bos-log-formplugin"), result.getTotalHits()));

                // 更新页数
                long totalNum = result.getTotalHits();
                int selectNumPage = getPageSelect();
                long totalPage = 1L;
                if (totalNum > 0) {
                    long remainder = totalNum % selectNumPage;
                    if (remainder > 0) {
                        totalPage = (totalNum/selectNumPage) + 1;
                    } else {
                        totalPage = totalNum/selectNumPage;
                    }
                }
                Label labelPage = this.getView().getControl(TOTAL_PAGE_KEY);
                labelPage.setText(String.format(ResManager.loadKDString("共%d页", "LogEsSearchPlugin_5", "bos-log-formplugin"), totalPage));
                // The cached total is what click compares against to decide whether Next may
                // advance.
                EsSearchPluginCacheUtils.saveTotalPageToCache(this.getPageCache(), totalPage);

                for (int i = 0; i < hits.length; i++) {
                    SearchHit hit = hits[i];
                    // Rows get ids and seq numbers 0..n-1 within the page, not across pages, so
                    // they are only unique inside the current grid.
                    Map<String, Object> source = hit.getSourceAsMap();
                    DynamicObject row = doc.addNew();
                    row.set("id", i);
                    row.set("seq", i);
                    // opTime must be stored as epoch milliseconds. A missing value becomes the
                    // string "null", which makes parseLong throw. The catch below then drops the
                    // whole page, not just that row, and shows an error.
                    Date date = new Date(Long.parseLong(String.valueOf(source.get("opTime"))));
                    row.set("username", source.get("userName"));
                    row.set("account", source.get("account"));
                    row.set("number", source.get("number"));
                    row.set("orgname", source.get("orgName"));
                    row.set("bizappname", source.get("bizAppName"));
                    row.set("bizobjname", source.get("bizObjName"));
                    row.set("opname", source.get("opName"));
                    row.set("opdescription", source.get("opDescription"));
                    row.set("optime", date);
                    row.set("clienttype", source.get("clientType"));
                    row.set("clientip", source.get("clientIp"));
                    row.set("clientname", source.get("clientName"));

                    // 只记录最后一行的sort
                    if (i == hits.length-1) {
                        searchAfterNext = hit.getSortValues();
                    }
                }
            }

            // 缓存当前页search after值以及下一页的search after值
            EsSearchPluginCacheUtils.updateSearchAfterToCache(this.getPageCache(), searchAfterCurrent, searchAfterNext);

        } catch (Exception e) {
            logger.error("上机操作日志elasticsearch日志查询出现异常：", e);
            this.getView().showErrorNotification(ResManager.loadKDString("日志查询出现异常。", "LogEsSearchPlugin_9", "bos-log-formplugin"));
            // The empty page shows page 1, so paging goes on from there.
            EsSearchPluginCacheUtils.updatePageIndex(this.getPageCache(), EsSearchPluginCacheUtils.Step.INIT);
            return null;
        }

        return doc;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks go to itemClick, Enter in the search box goes to search, and the two
        // paging buttons go to click.
        this.addItemClickListeners("toolbarap");
        Search search = this.getControl("searchap");
        search.addEnterListener(this);

        this.addClickListeners(PREVIOUS_KEY, NEXT_KEY);
    }

    private void updateLabel(int index) {
        Label labelPage = this.getView().getControl(CURRENT_PAGE_NUM);
        labelPage.setText(String.valueOf(index));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            String key = ((Button) source).getKey();
            // 下一页
            if (NEXT_KEY.equals(key)) {
                // Page index and total both come from the page cache, so they survive between
                // requests from the same page.
                int currentPage = EsSearchPluginCacheUtils.getCurrentPageIndex(this.getPageCache());
                long totalPage = EsSearchPluginCacheUtils.getTotalPageFromCache(this.getPageCache());
                // Forward paging stops at the cached total page count. The label is updated before
                // the query; a failed query sets it and the page index back to 1.
                if (currentPage < totalPage) {
                    int index = currentPage + 1;
                    updateLabel(index);
                    EsSearchPluginCacheUtils.updatePageIndex(this.getPageCache(), EsSearchPluginCacheUtils.Step.NEXT);
                    // 重新查询分页数据
                    bindEntryData(EsSearchPluginCacheUtils.Step.NEXT);
                }
            } else { // 上一页
                if (PREVIOUS_KEY.equals(key)) {
                    int currentPage = EsSearchPluginCacheUtils.getCurrentPageIndex(this.getPageCache());
                    // Previous only works above page 1. The same order applies as for Next: label,
                    // then the cached index, then a query with the step that tells the cache which
                    // search-after value to use.
                    if (currentPage > 1) {
                        int index = currentPage - 1;
                        updateLabel(index);
                        EsSearchPluginCacheUtils.updatePageIndex(this.getPageCache(), EsSearchPluginCacheUtils.Step.PREVIOUS);
                        // 重新查询分页数据
                        bindEntryData(EsSearchPluginCacheUtils.Step.PREVIOUS);
                    }
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case BUTTON_REFRESH:
                // Refresh re-runs the current page with its stored search-after value and leaves
                // the page index and conditions as they are.
                bindEntryData(EsSearchPluginCacheUtils.Step.CURRENT);
                break;
            case BUTTON_GO_HISTORY:
                goToHistoryPage();
                break;
            default:
                break;
        }
    }

    /**
     *  跳转到历史操作日志
     */
    private void goToHistoryPage() {
        ListShowParameter fsp = new ListShowParameter();
        String pageId = this.getView().getPageId();

        String newPageId = pageId + "|bos_log_operation";
        fsp.setPageId(newPageId);
        IFormView iformView = this.getView().getView(newPageId);
        if (iformView != null) {
            Tab tab = this.getView().getParentView().getControl("_submaintab_");
            if (tab != null) {
                tab.activeTab(newPageId);
                getView().sendFormAction(getView().getParentView());
            } else {
                tab = this.getView().getParentView().getParentView().getControl("_submaintab_");
                if (tab != null) {
                    tab.activeTab(newPageId);
                    getView().sendFormAction(getView().getParentView().getParentView());
                }
            }
        } else {
            fsp.setBillFormId("bos_log_operation");
            fsp.setShowTitle(true);
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(fsp);
        }
    }

    /**
     * 拼接查询条件关键字
     */
    private String searchConditionKey() {
        return CacheKeyUtil.getAcctId() + "log-search-elasticsearch";
    }

    /**
     * 拼接es配置关键字
     */
    private String propertiesCacheKey() {
        return CacheKeyUtil.getAcctId() + "log-search-elasticsearch-properties";
    }

    /**
     * 查询条件发生变化时，更新分页信息
     */
    public void search(SearchEnterEvent searchEnterEvent) {
        Properties properties = buildEsConfig();
        if (properties == null) {
            this.getView().showTipNotification(ResManager.loadKDString("客户未配置操作日志所需Elasticsearch信息，日志查询请通过‘操作日志’菜单入口查询。", "LogEsSearchPlugin_0", "bos-log-formplugin"));
            return;
        }

        List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
        if (CollectionUtils.isNotEmpty(searchFields)) {
            this.getPageCache().put(searchConditionKey(), JSONObject.toJSONString(searchFields));
        } else {
            this.getPageCache().remove(searchConditionKey());
        }

        EsSearchPluginCacheUtils.updatePageIndex(this.getPageCache(), EsSearchPluginCacheUtils.Step.INIT);
        EsSearchPluginCacheUtils.initSearchAfterToCache(this.getPageCache());
        bindEntryData(EsSearchPluginCacheUtils.Step.INIT);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        Date start = null;
        Date end = null;
        if (END_DATE_KEY.equals(fieldKey) || START_DATE_KEY.equals(fieldKey)) {
            start = (Date) this.getModel().getValue(START_DATE_KEY);
            end = (Date) this.getModel().getValue(END_DATE_KEY);
            if (END_DATE_KEY.equals(fieldKey)) {
                if (end == null) {
                    return;
                }
                if (start == null) {
                    return;
                }

                if (end.before(start)) {
                    this.getView().showTipNotification(ResManager.loadKDString("结束时间需要大于起始时间。", "LogEsSearchPlugin_3", "bos-log-formplugin"));
                    return;
                }
            } else {
                // 起始时间
                if (start == null) {
                    return;
                }

                if (end == null) {
                    return;
                }

                if (start.after(end)) {
                    this.getView().showTipNotification(ResManager.loadKDString("起始时间需要小于结束时间。", "LogEsSearchPlugin_4", "bos-log-formplugin"));
                    return;
                }
            }

            // A valid new range restarts paging at page 1, because search-after values from the
            // old range don't apply, and the query runs between showLoading and hideLoading.
            getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "LogEsSearchPlugin_2", "bos-log-formplugin")));
            EsSearchPluginCacheUtils.updatePageIndex(this.getPageCache(), EsSearchPluginCacheUtils.Step.INIT);
            EsSearchPluginCacheUtils.initSearchAfterToCache(this.getPageCache());
            bindEntryData(EsSearchPluginCacheUtils.Step.INIT);
            getView().hideLoading();

        } else if (PAGE_SELECT_KEY.equals(fieldKey)) {
            logger.info("分页数被选择");
            getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "LogEsSearchPlugin_2", "bos-log-formplugin")));
            EsSearchPluginCacheUtils.updatePageIndex(this.getPageCache(), EsSearchPluginCacheUtils.Step.INIT);
            EsSearchPluginCacheUtils.initSearchAfterToCache(this.getPageCache());
            bindEntryData(EsSearchPluginCacheUtils.Step.INIT);
            getView().hideLoading();
        }
    }

    /**
     * 获取查询时间范围
     */
    private String[] getSearchTime() {
        Date start = (Date) this.getModel().getValue(START_DATE_KEY);
        Date end = (Date) this.getModel().getValue(END_DATE_KEY);
        if (start != null && end != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startTime = simpleDateFormat.format(start);
            String endTime = simpleDateFormat.format(end);
            return new String[] {startTime, endTime};
        }
        return null;
    }

    /**
     * 解析查询条件
     */
    private Map<String, List<String>> parseSearchConditionNew(List<Map<String, Object>> condition) {
        Map<String, List<String>> result = new HashMap<>();
        for (int i = 0; i < condition.size(); i++) {
            Map<String, Object> item = condition.get(i);
            List<String> fieldName = (List<String>) item.get("fieldName");
            List<String> value = (List<String>) item.get("value");
            for (int j = 0; j < fieldName.size(); j++) {
                String key = fieldName.get(j);
                if (!result.containsKey(key)) {
                    result.put(key, new ArrayList<>());
                }
                result.get(key).addAll(value);
            }
        }
        return result;
    }

    /**
     * 初始化es配置，加载索引信息
     */
    private Properties initEsConfig() {
        JSONObject properties = EsPropertiesUtils.getTenantEsProperties();
        if (properties == null || properties.size() <= 0) {
            return null;
        }
        Properties config = new Properties();
        config.put("hostname", properties.getString("host"));
        config.put("port", properties.getString("port"));
        config.put("userName", properties.getString("userName"));
        config.put("password", properties.getString("passwd"));
        config.put("scheme", properties.getString("schema"));

        String sql = "select top 6,0 fid,fname from t_log_index where fstatus='1' order by fcreatetime desc";
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log,
                sql)) {

            List<String> indices = new ArrayList<>(10);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Reads the value at column index 1 of each row; the names are joined with commas,
                // and "index" is left unset when no rows come back.
                String index = row.getString(1);
                indices.add(index);
            }

            if (indices.size() > 0) {
                config.put("index", String.join(",", indices));
            }

        } catch (Exception e) {
            logger.error(e);
            return null;
        }

        return config;
    }

    /**
     * Returns the cached copy when there is one; otherwise it builds the config and caches it only
     * on success, so a missing config is looked up again on the next call. The cached copy is a
     * JSON round trip of the Properties object.
     */
    private Properties buildEsConfig() {
        String cache = this.getPageCache().get(this.propertiesCacheKey());
        if (StringUtils.isEmpty(cache)) {
            // 初始化查询配置
            Properties properties = initEsConfig();
            if (properties != null) {
                this.getPageCache().put(propertiesCacheKey(), JSON.toJSONString(properties));
                return properties;
            }
        } else {
            return JSON.parseObject(cache, Properties.class);
        }
        return null;
    }

    /**
     * LocalTime.MAX is 23:59:59.999999999, and Date keeps only milliseconds, so the result is
     * 23:59:59.999 local time.
     */
    private Date getEndOfDay(Date date) {
        LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
        LocalDateTime endOfDay = localDateTime.with(LocalTime.MAX);
        return Date.from(endOfDay.atZone(ZoneId.systemDefault()).toInstant());
    }

    private Date getStartOfDay(Date date) {
        LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
        LocalDateTime startOfDay = localDateTime.with(LocalTime.MIN);
        return Date.from(startOfDay.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 获取每页选择的条数
     */
    private Integer getPageSelect() {
        // String.valueOf turns a null selection into "null", which matches no key and so falls
        // back to 20 rows, the same as key "3".
        String select = String.valueOf(this.getModel().getValue(PAGE_SELECT_KEY));
        for (PageEnum pageEnum : PageEnum.values()) {
            if (pageEnum.getKey().equals(select)) {
                return pageEnum.getNum();
            }
        }

        return PageEnum.TWENTY.getNum();
    }
}
