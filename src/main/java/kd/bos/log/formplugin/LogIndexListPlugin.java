/*
 * Lets an administrator create the current month's Elasticsearch index for operation logs from a
 * list page. On initialize, the init button is shown only when tenant Elasticsearch properties
 * exist and t_log_index holds no row with status '1'. Clicking the button builds an index name
 * from the configured template and the current month, and creates that index through
 * ElasticsearchService. It then records the index in t_log_index along with the strategy derived
 * from the tenant's index-strategy keys. Exceptions on that path are logged and shown to the user
 * as a tip.
 */
package kd.bos.log.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.id.ID;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.service.elasticsearch.ElasticsearchService;
import kd.bos.log.service.util.EsPropertiesUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;

import org.apache.commons.collections4.CollectionUtils;

public class LogIndexListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(LogIndexListPlugin.class);

    private static final String BUTTON_INIT = "inites";

    @Override
    public void initialize() {
        super.initialize();
        checkButtonInitStatus();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BUTTON_INIT:
                try {
                    // The list refreshes whenever initEsIndex returns without throwing, including
                    // its early returns that only show a tip.
                    initEsIndex();
                    ((ListView) getView()).refresh();
                } catch (Exception e) {
                    logger.error("上机操作日志ES索引初始化异常", e);
                    getView().showTipNotification(ResManager.loadKDString("操作日志ES索引初始化异常，请联系管理员处理。", "LogIndexListPlugin_3",
                        "bos-log-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    private void initEsIndex() throws Exception {
        JSONObject properties = EsPropertiesUtils.getTenantEsProperties();
        if (properties == null) {
            getView().showTipNotification(ResManager.loadKDString("操作日志ES配置信息为空，请联系管理员处理。", "LogIndexListPlugin_0",
                "bos-log-formplugin", new Object[0]));
            return;
        }

        // If "indexTep" is absent, getString returns null, this call throws, and itemClick turns
        // that into the error tip.
        String indexTep = properties.getString("indexTep").toLowerCase();
        LocalDate now = LocalDate.now();
        // The month string is the four-digit year and the two-digit month joined by a hyphen.
        DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM");
        String time = now.format(timeFormatter);
        String tenantId = RequestContext.get().getTenantId().toLowerCase();
        String accountId = RequestContext.get().getAccountId().toLowerCase();
        // The template must contain both the lower-cased tenant id and account id. Otherwise no
        // index is created and a mismatch tip is shown.
        if (indexTep.contains(tenantId) && indexTep.contains(accountId)) {
            // Replaces every "*" with the month string and appends "-1". For example,
            // "log-t1-a1-*" becomes "log-t1-a1-<month>-1".
            String indexName = indexTep.replace("*", time) + "-1";
            logger.info("脚本升级上机操作日志ES索引创建升级，创建索引为：" + indexName);
            ElasticsearchService service = ElasticsearchService.getInstance();
            boolean result = service.createIndex(indexName);
            // A failed create returns before the insert, so t_log_index never records an index
            // that was not created.
            if (!result) {
                getView().showTipNotification(ResManager.loadKDString("操作日志ES索引创建失败，请联系管理员处理。", "LogIndexListPlugin_2",
                    "bos-log-formplugin", new Object[0]));
                return;
            }
            long id = ID.genLongId();
            String sql = "insert into t_log_index (fid,fname,fcreatetime,fstatus,fstrategy) values (?,?,?,?,?)";
            // Status "1" is the same value initEsConfig filters on, so after a successful insert
            // the init button is hidden the next time the page initializes.
            DB.execute(DBRoute.log, sql,
                new Object[] {id, indexName, new Date(System.currentTimeMillis()), "1", getCurrentStrategy().getValue()});
        } else {
            getView().showTipNotification(ResManager.loadKDString(
                "操作日志ES配置信息索引创建模板租户id和数据中心id与当前环境不匹配，请联系管理员处理。", "LogIndexListPlugin_1",
                "bos-log-formplugin", new Object[0]));
        }

    }

    /**
     * Derives the strategy from which keys are present. "time" and "capacity" together give
     * TIMEWITHCAPACITY, "time" alone gives TIME, "capacity" alone gives CAPACITY, and null
     * properties or neither key give NO_ONE.
     */
    private static StrategyEnum getCurrentStrategy() {
        JSONObject properties = EsPropertiesUtils.getTenantEsIndexStrategy();
        StrategyEnum strategy = StrategyEnum.NO_ONE;
        if (properties != null) {
            if (properties.containsKey("time") && properties.containsKey("capacity")) {
                strategy = StrategyEnum.TIMEWITHCAPACITY;
            } else if (properties.containsKey("time")) {
                strategy = StrategyEnum.TIME;
            } else if (properties.containsKey("capacity")) {
                strategy = StrategyEnum.CAPACITY;
            }
        }

        return strategy;
    }

    private void checkButtonInitStatus() {
        // The button is hidden first, so every path except "config present and no active index"
        // leaves it hidden.
        getView().setVisible(false, BUTTON_INIT);
        Properties config = initEsConfig();
        if (config != null) {
            // A missing "index" key means the query found no active index rows.
            if (!config.containsKey("index")) {
                getView().setVisible(true, BUTTON_INIT);
            }
        }

    }

    private Properties initEsConfig() {
        JSONObject properties = EsPropertiesUtils.getTenantEsProperties();

        // Null or empty properties return null, which keeps the init button hidden.
        if (properties != null && properties.size() > 0) {
            Properties config = new Properties();
            config.put("hostname", properties.getString("host"));
            config.put("port", properties.getString("port"));
            // Missing credentials are stored as empty strings because Properties, a Hashtable,
            // rejects null values.
            config.put("userName", Objects.toString(properties.getString("userName"), ""));
            config.put("password", Objects.toString(properties.getString("passwd"), ""));
            config.put("scheme", properties.getString("schema"));

            // Reads index names with status '1', newest fcreatetime first.
            String sql = "select top 6,0 fid,fname from t_log_index where fstatus='1' order by fcreatetime desc";
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql)) {
                List<String> indices = new ArrayList<>(10);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // Column 1 is fname, the index name.
                    String index = row.getString(1);
                    indices.add(index);
                }

                if (CollectionUtils.isNotEmpty(indices)) {
                    // Names are joined with commas in newest-first order. The key is set only when
                    // at least one row was found.
                    config.put("index", String.join(",", indices));
                }
            }
            return config;
        }
        return null;
    }

}
