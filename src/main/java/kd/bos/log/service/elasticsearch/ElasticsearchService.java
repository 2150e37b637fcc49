package kd.bos.log.service.elasticsearch;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import kd.bos.log.service.util.EsPropertiesUtils;
import kd.bos.util.StringUtils;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * The operation logs in Elasticsearch, through its high-level REST client connected from the tenant's ES settings
 * (EsPropertiesUtils: host, port, userName, passwd, schema): an index made, logs written one document each, and
 * logs searched a page at a time, newest first.
 */
public class ElasticsearchService {
    private static final ElasticsearchService INSTANCE = new ElasticsearchService();
    private static final String TYPE = "_doc";
    private static final String OP_TIME = "opTime";
    /** Texts are kept whole (keyword), so that a search finds a part of them; opTime is epoch milliseconds. */
    private static final String MAPPING = "{\"_doc\": {\"dynamic_templates\": [{\"texts\": {\"match_mapping_type\": \"string\", "
            + "\"mapping\": {\"type\": \"keyword\"}}}], \"properties\": {\"opTime\": {\"type\": \"long\"}}}}";

    public static ElasticsearchService getInstance() {
        return INSTANCE;
    }

    /**
     * A new client is built on every call, so a change to the tenant's settings applies to the
     * next request. Every caller closes it with try-with-resources.
     */
    private RestHighLevelClient client() {
        JSONObject settings = EsPropertiesUtils.getTenantEsProperties();
        if (settings == null) {
            // Without settings there is no server to reach, so this fails instead of falling back
            // to some default host.
            throw new IllegalStateException("the tenant has no Elasticsearch settings");
        }
        RestClientBuilder builder = RestClient.builder(
                new HttpHost(settings.getString("host"), settings.getIntValue("port"), settings.getString("schema")));
        // Basic credentials are sent only when a user name is set. Otherwise requests carry no
        // credentials.
        if (StringUtils.isNotEmpty(settings.getString("userName"))) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(settings.getString("userName"),
                    settings.getString("passwd")));
            builder.setHttpClientConfigCallback(http -> http.setDefaultCredentialsProvider(credentials));
        }
        return new RestHighLevelClient(builder);
    }

    public boolean createIndex(String name) throws IOException {
        try (RestHighLevelClient client = client()) {
            // The type and mapping are given with the index, so opTime is a long and strings are
            // keywords from the first document on.
            CreateIndexRequest request = new CreateIndexRequest(name).mapping(TYPE, MAPPING, XContentType.JSON);
            return client.indices().create(request, RequestOptions.DEFAULT).isAcknowledged();
        }
    }

    /** Writes one document a log; a document the server does not take is an error. */
    public void save(String index, List<Map<String, Object>> documents) throws IOException {
        BulkRequest bulk = new BulkRequest();
        for (Map<String, Object> document : documents) {
            bulk.add(new IndexRequest(index, TYPE).source(document));
        }
        try (RestHighLevelClient client = client()) {
            BulkResponse response = client.bulk(bulk, RequestOptions.DEFAULT);
            if (response.hasFailures()) {
                throw new IOException(response.buildFailureMessage());
            }
        }
    }

    /**
     * A page of logs, newest first (then by id), with the total that match. param: "opTime" (from and to,
     * "yyyy-MM-dd HH:mm:ss"), "search" (conditions: each matches when one of its fields holds one of its values),
     * "limit" (the page size) and "searchAfter" (the sort values of the last log of the page before, or none).
     * Without indexes the tenant has no logs to show: no hits.
     */
    @SuppressWarnings("unchecked")
    public SearchHits search(Map<String, Object> param, String indexCsv) throws IOException {
        if (indexCsv == null) {
            return SearchHits.empty();
        }
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        // Two strings, from and to, and both ends are inclusive.
        String[] opTime = (String[]) param.get(OP_TIME);
        if (opTime != null) {
            // Both ends are read as local time in the server's default time zone.
            query.filter(QueryBuilders.rangeQuery(OP_TIME).gte(millis(opTime[0])).lte(millis(opTime[1])));
        }
        List<Map<String, Object>> conditions = (List<Map<String, Object>>) param.get("search");
        if (conditions != null) {
            for (Map<String, Object> condition : conditions) {
                // Conditions are ANDed as filters. Within one condition any field matching any
                // value is enough, so 2 fields and 3 values make 6 wildcard clauses.
                BoolQueryBuilder any = QueryBuilders.boolQuery().minimumShouldMatch(1);
                for (Object field : (List<Object>) condition.get("fieldName")) {
                    for (Object value : (List<Object>) condition.get("value")) {
                        // The value is wrapped in '*' so that it matches anywhere in the keyword.
                        any.should(QueryBuilders.wildcardQuery(field.toString(), "*" + value + "*"));
                    }
                }
                query.filter(any);
            }
        }
        // Sorting by _id after opTime orders logs of the same millisecond, which gives
        // search_after a stable cursor.
        SearchSourceBuilder source = new SearchSourceBuilder().query(query).size((Integer) param.get("limit"))
                .sort(OP_TIME, SortOrder.DESC).sort("_id", SortOrder.DESC);
        // Must hold the two sort values of the last hit of the previous page, opTime then _id.
        Object[] searchAfter = (Object[]) param.get("searchAfter");
        if (searchAfter != null) {
            source.searchAfter(searchAfter);
        }
        // Index names are separated by commas, so "a,b" searches both.
        SearchRequest request = new SearchRequest(indexCsv.split(","));
        try (RestHighLevelClient client = client()) {
            return client.search(request.source(source), RequestOptions.DEFAULT).getHits();
        }
    }

    /**
     * The text must match yyyy-MM-dd HH:mm:ss exactly, or parsing throws DateTimeParseException.
     */
    private static long millis(String time) {
        return LocalDateTime.parse(time, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli();
    }
}
