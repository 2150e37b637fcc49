package kd.bos.log.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.form.IPageCache;

/**
 * The paging state of the Elasticsearch log page, kept in its page cache: the page shown, the search_after cursor
 * of each page read so far (page 1 has none: it starts at the first hit) and the number of pages.
 */
public class EsSearchPluginCacheUtils {
    private static final String PAGE_INDEX = "log-search-page-index";
    private static final String SEARCH_AFTER = "log-search-after";
    private static final String TOTAL_PAGE = "log-search-total-page";

    /** What a query reads: the first page again, the page shown, the next or the previous one. */
    public enum Step {
        INIT, CURRENT, NEXT, PREVIOUS
    }

    public static void updatePageIndex(IPageCache cache, Step step) {
        // INIT goes to page 1. NEXT and PREVIOUS move one page from the page shown, and CURRENT
        // stays on it.
        int index = step == Step.INIT ? 1 : getCurrentPageIndex(cache) + (step == Step.NEXT ? 1 : step == Step.PREVIOUS ? -1 : 0);
        cache.put(PAGE_INDEX, String.valueOf(index));
    }

    public static int getCurrentPageIndex(IPageCache cache) {
        String index = cache.get(PAGE_INDEX);
        // No stored index means page 1.
        return index == null ? 1 : Integer.parseInt(index);
    }

    /** Forgets the cursors of the pages read. */
    public static void initSearchAfterToCache(IPageCache cache) {
        cache.put(SEARCH_AFTER, "[]");
    }

    /** The cursor the page the step leads to starts after: none for the first page. */
    public static Object[] getSearchAfterFromCache(IPageCache cache, Step step) {
        JSONArray cursors = cursors(cache);
        int page = step == Step.INIT ? 1 : getCurrentPageIndex(cache);
        // Entry page - 1 is the cursor that page starts after. Page 3 reads entry 2, the sort
        // values of the last hit of page 2. Pages past the list, or a null entry, give no cursor.
        JSONArray cursor = page - 1 < cursors.size() ? cursors.getJSONArray(page - 1) : null;
        return cursor == null ? null : cursor.toArray();
    }

    /** Keeps the cursor of the page read and the one the next page starts after (its last hit's sort values). */
    public static void updateSearchAfterToCache(IPageCache cache, Object[] current, Object[] next) {
        JSONArray cursors = cursors(cache);
        int page = getCurrentPageIndex(cache);
        // Pads the list with nulls so that entries page - 1 and page exist. On page 2 an empty
        // list grows to three entries.
        while (cursors.size() <= page) {
            cursors.add(null);
        }
        // Entry page - 1 is what this page started after, and entry page is what the next page
        // starts after.
        cursors.set(page - 1, current);
        cursors.set(page, next);
        cache.put(SEARCH_AFTER, cursors.toJSONString());
    }

    public static void saveTotalPageToCache(IPageCache cache, long totalPage) {
        cache.put(TOTAL_PAGE, String.valueOf(totalPage));
    }

    public static long getTotalPageFromCache(IPageCache cache) {
        String total = cache.get(TOTAL_PAGE);
        // No stored total counts as one page.
        return total == null ? 1L : Long.parseLong(total);
    }

    private static JSONArray cursors(IPageCache cache) {
        String cursors = cache.get(SEARCH_AFTER);
        return cursors == null ? new JSONArray() : JSON.parseArray(cursors);
    }
}
