/*
 * Serves as the server-side control for an embedded office document editor. Most public methods
 * pack their arguments into a map, list or model object and hand it to sendAction, which sends a
 * named action to this control's key through the view's client proxy. Opening and creating
 * documents branch on the configured attachment edit type. They ask editor handler classes, loaded
 * by reflection, for edit URLs or file ids, and for new files they first write an empty Office
 * document into the temp file cache. Template URLs and file info are shared across instances
 * through two static distributed caches. Client callbacks arrive through upload, reportData and
 * afterClose, which pass them on to listeners registered beforehand.
 */
package kd.bos.form.control;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeCloseListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.WebOfficeEventDispatcher;
import kd.bos.form.control.events.webOffice.event.WebOfficeAfterClosedEvent;
import kd.bos.form.control.model.WebOfficeCheckBox;
import kd.bos.form.control.model.WebOfficeDocProtectionType;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeImage;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.control.model.WebOfficeMergeType;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.control.model.WebofficeWaterMark;
import kd.bos.form.control.util.AttachmentParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.script.annotations.KSMethod;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class WebOffice extends Control {

    /**
     * Relative upload endpoint; open, openAll, save, close and compareFile each append it to the
     * current domain context URL, so the client posts edited files back to the same deployment
     * that served the page.
     */
    private static final String ATTACHMENT_UPLOAD_FILE_DO = "/attachment/uploadFile.do";

    private static final String USER_NAME = "userName";

    private static final String UPLOAD_URL = "uploadUrl";

    private static final String FIELD = "field";

    private static final String PW = "password";

    private static final String VALUE = "value";

    /**
     * Listener lists are per control instance and are never cleared here, so every listener added
     * stays registered for the life of the control; registration order is the order they are
     * called in.
     */
    private List<UploadListener> uploadListeners = new ArrayList<>();

    private List<WebOfficeDataListener> dataListeners = new ArrayList<>();

    private List<WebOfficeCloseListener> closeListeners = new ArrayList<>();

    /**
     * Shared by all instances through the static field: holds the cached template document URL and
     * the per-type template file info, under fixed keys, so one generated template can be reused
     * until the temp file cache drops it.
     */
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));

    /**
     * Separate cache region named FILEINFO; putFileInfoToCache writes a JSON name and size entry
     * here for each template file it hands out.
     */
    private static DistributeSessionlessCache fileInfoRedisCache = CacheFactory
            .getCommonCacheFactory().getDistributeSessionlessCache("FILEINFO",
                    new DistributeCacheHAPolicy(true, true));

    private static final Log log = LogFactory.getLog(WebOffice.class);

    @KSMethod
    public void addCloseListener(WebOfficeCloseListener listener) {
        this.closeListeners.add(listener);
    }

    @KSMethod
    public void addUploadListener(UploadListener listener) {

        this.uploadListeners.add(listener);
    }

    @KSMethod
    public void addDataListener(WebOfficeDataListener listener) {

        this.dataListeners.add(listener);
    }

    /**
     * Called when the client uploads a file. A map with a blank name gets a generated name,
     * "newFile_" plus a fourteen-digit yyyyMMddHHmmss timestamp plus ".docx", and the same
     * timestamp is stored in the page cache under "version", so later code on the page can match
     * the upload to it. A null map is ignored without notifying anyone.
     */
    public void upload(Map<String, Object> file) {
        if (file == null) {

            return;
        }
        if (StringUtils.isBlank(file.get("name"))) {
            log.info("weboffice upload file info is:" + SerializationUtils.toJsonString(file));
            String curDateFormat = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            file.put("name", "newFile_" + curDateFormat + ".docx");
            getView().getPageCache().put("version", curDateFormat);
        }
        // One event carrying the single file map is shared by all listeners, so a cancel set by
        // one listener is seen by the next checks in this loop.
        UploadEvent event = new UploadEvent(this, new Map[] {file}, getKey());

        // For each listener, upload runs first and afterUpload only if the event is still not
        // cancelled; once cancelled, the loop returns and later listeners get neither call.
        for (UploadListener l : uploadListeners) {
            l.upload(event);
            if (!event.isCancel()) {

                l.afterUpload(event);
            }
            if (event.isCancel()) {
                return;
            }
        }
    }

    /**
     * Client data reports are dropped when the map is null or empty or when no data listener is
     * registered; otherwise the dispatcher gets the raw map and this control, and can reach the
     * listeners through getDataListeners.
     */
    public void reportData(Map<String, Object> data) {

        if (data == null || data.isEmpty() || this.dataListeners.isEmpty()) {

            return;
        }
        WebOfficeEventDispatcher.dispatch(data, this);
    }

    @KSMethod
    public void afterClose(Map<String, Object> data) {

        if (data == null || data.isEmpty() || this.closeListeners.isEmpty()) {
            return;
        }
        WebOfficeAfterClosedEvent event = new WebOfficeAfterClosedEvent(this);
        for (WebOfficeCloseListener closeListener : closeListeners) {
            if (event.isCancel()) {
                break;
            }
            closeListener.afterClosed(event);
        }
    }

    /**
     * Shortcut that opens for the user of the current request context with editing enabled.
     */
    public void open(String url) {

        open(url, RequestContext.get().getUserName());
    }

    public void open(String url, String userName) {

        open(url, userName, true);
    }

    /**
     * Builds the "open" payload: the URL run through getOpenUrl, the user name and the upload URL.
     * It then adds at most one editor-specific entry by checking the edit-type helpers in order: a
     * WPS v3 file id or v1 edit URL, a private WPS edit URL, or a Yozo edit URL. The edit flag is
     * only passed on in the private WPS branch; for other edit types it has no effect.
     */
    public void open(String url, String userName, boolean edit) {

        String domainUrl = UrlService.getDomainContextUrl();
        String uploadUrl = domainUrl + ATTACHMENT_UPLOAD_FILE_DO;
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("url", getOpenUrl(url));

        dataMap.put(USER_NAME, userName);
        dataMap.put(UPLOAD_URL, uploadUrl);
        if (isWpsPublicEdit()) {
            log.info("current edit mode is wps public");
            // Choice between v3 and v1 comes from the configured app id (see isWpsV3Edit); the v3
            // path sends a file id instead of an edit URL.
            if (isWpsV3Edit()) {
                log.info("wps edit version is v3");
                dataMap.put("wpsV3FileId", getWpsV3FileId(url, false, null));
            } else {
                log.info("wps edit version is v1");
                dataMap.put("editUrlForWps", getWpsEditUrl(url));
            }
        } else if (isWpsPrivateEdit()) {
            log.info("current edit mode is wps private");
            dataMap.put("editUrlForWpsPrivate", getWpsPrivateEditUrl(url, edit));
        } else if (isYozoEdit()) {
            log.info("current edit mode is yozo");
            dataMap.put("editUrlForYozo", getYozoEditUrl(url));
        }
        sendAction("open", dataMap);
    }

    @KSMethod
    public void openNew(WebOfficeFileType type) {

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("fileType", type.getValue());

        if (isOnlyOfficeEdit()) {
            log.info("enter onlyoffice open new");
            // The OnlyOffice template URL is the encrypted temp file URL with the OnlyOffice
            // marker appended, the same marker getOpenUrl adds for existing files.
            dataMap.put("templateUrlForOnlyOffice", createTempFileAndReturnUrl() + "&fromOnlyOffice=1");
        }
        if (isWpsPublicEdit()) {
            log.info("enter wps public open new");
            if (isWpsV3Edit()) {
                log.info("wps edit new file version is v3");// 创建WPS V3版新建文件路径
                dataMap.put("wpsV3FileIdForNewFile", getWpsV3FileId(null, true, type));
            } else {
                log.info("wps edit new file version is v1");
                dataMap.put("newEditUrlForWps", getWpsNewEditUrlBySelf(false, type));
            }
        } else if (isWpsPrivateEdit()) {
            log.info("enter wps private open new");
            dataMap.put("newEditUrlForWpsPrivate", getWpsNewEditUrlBySelf(true, type));
        } else if (isYozoEdit()) {
            log.info("current edit mode is wps yozo");
            dataMap.put("newEditUrlForYozo", getYozoNewEditUrlBySelf(type));
        }
        sendAction("openNew", dataMap);
    }

    /**
     * Unlike open, this passes no editor-specific URLs and always uses the current request's user,
     * but it adds the display file name; the client action is still "open".
     */
    public void openAll(String url, String fileName) {
        String domainUrl = UrlService.getDomainContextUrl();
        String uploadUrl = domainUrl + ATTACHMENT_UPLOAD_FILE_DO;
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("url", getOpenUrl(url));
        dataMap.put(USER_NAME, RequestContext.get().getUserName());
        dataMap.put(UPLOAD_URL, uploadUrl);
        dataMap.put("name", fileName);
        sendAction("open", dataMap);
    }

    /**
     * The editable areas are sent as a second client action right after "open", so the client
     * receives them in that order.
     */
    public void open(String url, List<String> marks, String password) {
        this.open(url);
        this.setEditableAreas(marks, password);
    }

    public void open(String url, String userName, List<String> marks, String password) {
        this.open(url, userName);
        this.setEditableAreas(marks, password);
    }

    /**
     * Saving without an id sends a null id to the client.
     */
    @KSMethod
    public void save(String name) {

        save(name, null);
    }

    @KSMethod
    public void save(String name, String id) {

        String domainUrl = UrlService.getDomainContextUrl();
        String uploadUrl = domainUrl + ATTACHMENT_UPLOAD_FILE_DO;
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("id", id);
        dataMap.put("name", name);
        dataMap.put(UPLOAD_URL, uploadUrl);
        dataMap.put("isSplitRedis", "splitRedis".equals(System.getProperty("tempfile.cachetype", "splitRedis")));
        sendAction("save", dataMap);
    }

    /**
     * The close action carries the upload URL, so the client can post the document back while
     * closing.
     */
    public void close() {
        Map<String, Object> dataMap = new HashMap<>();
        String domainUrl = UrlService.getDomainContextUrl();
        String uploadUrl = domainUrl + ATTACHMENT_UPLOAD_FILE_DO;

        dataMap.put(UPLOAD_URL, uploadUrl);
        sendAction("close", dataMap);
    }

    /**
     * Sends two file URLs and names for a document comparison; unlike open, these URLs are passed
     * as given, without the session encryption of getOpenUrl.
     */
    public void compareFile(String url1, String fileName1, String url2, String fileName2) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("currentFileUrl", url1);
        dataMap.put("currentFile", fileName1);
        dataMap.put("compareFileUrl", url2);
        dataMap.put("compareFile", fileName2);

        String domainUrl = UrlService.getDomainContextUrl();
        String uploadUrl = domainUrl + ATTACHMENT_UPLOAD_FILE_DO;
        dataMap.put(UPLOAD_URL, uploadUrl);

        sendAction("docCompare", dataMap);
    }

    public void insertValue(String value) {
        insertValue(value, false);
    }

    /**
     * Blank or null text sends nothing. needEnterBefore is passed through to the client with the
     * value.
     */
    public void insertValue(String value, boolean needEnterBefore) {

        if (StringUtils.isBlank(value)) {
            return;
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put(VALUE, value);
        dataMap.put("needEnterBefore", needEnterBefore);
        sendAction("insertValue", dataMap);
    }

    public void sendIsFieldRevise(String field) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put(FIELD, field);
        sendAction("sendIsFieldRevise", dataMap);
    }

    /**
     * A null mark is ignored; otherwise the mark object itself is the action data, not a map.
     */
    public void addMarks(WebOfficeMark mark) {
        if (null == mark) {
            return;
        }
        sendAction("addMark", mark);
    }

    public void modifyMarks(List<WebOfficeMark> marks) {
        if (null == marks || marks.isEmpty()) {
            return;
        }
        sendAction("modifyMark", marks);
    }

    /**
     * Each bookmark name is wrapped in a WebOfficeMark with an empty value, so the client receives
     * the same object shape as for addMarks and modifyMarks. A null or empty list sends nothing.
     */
    public void deleteMarks(List<String> marks) {

        if (null == marks || marks.isEmpty()) {
            return;
        }
        List<WebOfficeMark> list =
                marks.stream().map(field -> new WebOfficeMark(field, "")).collect(Collectors.toList());
        sendAction("deleteMark", list);
    }

    /**
     * Reuses the mark shape with an empty value, since only the field name is needed to locate it.
     */
    public void locateMark(String field) {
        if (StringUtils.isBlank(field)) {
            return;
        }
        sendAction("locateMark", new WebOfficeMark(field, ""));
    }

    public void showCommentDialog() {

        sendAction("addCommentDialog", Collections.emptyMap());
    }

    /**
     * Protect and unprotect share the "docProtect" action and differ only in the flag: 1 with the
     * type's value here, 0 with type 0 in cancelProtectDoc.
     */
    public void protectDoc(WebOfficeDocProtectionType protectType, String password) {

        Map<String, Object> data = new HashMap<>();
        data.put("isProtect", 1);
        data.put("protectType", protectType.getValue());
        data.put(PW, password);
        sendAction("docProtect", data);
    }

    public void cancelProtectDoc(String password) {

        Map<String, Object> data = new HashMap<>();
        data.put("isProtect", 0);
        data.put("protectType", 0);
        data.put(PW, password);
        sendAction("docProtect", data);
    }

    public void limitDoc(String password) {

        Map<String, Object> data = new HashMap<>();
        data.put(PW, password);
        sendAction("setDocLimit", data);
    }

    public void unLimitDoc(String password) {

        Map<String, Object> data = new HashMap<>();
        data.put(PW, password);
        sendAction("setDocUnLimit", data);
    }

    public void setSelectedAreaEditBookmark(String bookmark) {

        Map<String, Object> data = new HashMap<>();
        data.put(FIELD, bookmark);
        sendAction("setSelectionEditArea", data);
    }

    public void deleteSelectedAreaEditBookmark(String bookmark) {

        Map<String, Object> data = new HashMap<>();
        data.put(FIELD, bookmark);
        sendAction("cancelSelectionEditArea", data);
    }

    /**
     * Sends the whole bookmark list and the password in one map; open(url, marks, password) calls
     * this after opening.
     */
    public void setEditableAreas(List<String> bookmarks, String password) {

        Map<String, Object> data = new HashMap<>();
        data.put(PW, password);
        data.put(FIELD, bookmarks);
        sendAction("setDocLimitByRole", data);

    }

    /**
     * Unlike setEditableAreas, each bookmark becomes its own map with a single field entry. A null
     * or empty list still sends the action, with an empty list as data.
     */
    public void setDocUnLimitByRole(List<String> bookmarks) {
        List<Object> data = new ArrayList<>();
        if (bookmarks != null && bookmarks.size() > 0) {
            for (int i = 0; i < bookmarks.size(); i++) {
                Map<String, Object> map = new HashMap<>();
                map.put(FIELD, bookmarks.get(i));
                data.add(map);
            }
        }
        sendAction("setDocUnLimitByRole", data);
    }

    /**
     * Passes an empty bookmark, which the two-argument version treats as blank, so no field key is
     * sent.
     */
    public void addTable(String[][] datas) {

        addTable("", datas);
    }

    /**
     * The column count comes from the first row only, while cells are emitted for each row's own
     * length. For example, {{"a","b","c"},{"d","e","f"}} gives tableSize row 2 and column 3 and
     * six cells, from (1,1)="a" to (2,3)="f", using 1-based indices. A null or zero-row array
     * sends nothing.
     */
    public void addTable(String bookmark, String[][] datas) {

        if (null == datas || datas.length == 0) {
            return;
        }

        Map<String, Object> tableSize = new HashMap<>();
        tableSize.put("row", datas.length);
        tableSize.put("column", datas[0].length);
        List<Map<String, Object>> tableDatas = new ArrayList<>();
        for (int i = 0; i < datas.length; i++) {
            for (int j = 0; j < datas[i].length; j++) {
                Map<String, Object> data = new HashMap<>();
                data.put("row", i + 1);
                data.put("column", j + 1);
                data.put(VALUE, datas[i][j]);
                tableDatas.add(data);
            }
        }

        Map<String, Object> data = new HashMap<>();
        data.put("tableSize", tableSize);
        data.put("tableData", tableDatas);
        // The field key is added only for a non-blank bookmark, so a blank one sends a table with
        // no field.
        if (StringUtils.isNotBlank(bookmark)) {
            data.put(FIELD, bookmark);
        }
        sendAction("setDynamicTable", data);

    }

    public void setTrackingMode(String userName, WebOfficeTrackingType type) {

        Map<String, Object> data = new HashMap<>();
        data.put(USER_NAME, userName);
        data.put("trackType", type.getValue());
        sendAction("setTrackingMode", data);
    }

    public void showAllTraces(boolean isShow) {

        Map<String, Object> data = new HashMap<>();
        data.put("isShow", isShow);

        sendAction("showTraces", data);
    }

    /**
     * Same as showAllTraces but limited to one user's traces, using a different client action.
     */
    public void showTracesBy(String userName, boolean isShow) {

        Map<String, Object> data = new HashMap<>();
        data.put(USER_NAME, userName);
        data.put("isShow", isShow);

        sendAction("showTracesByRole", data);
    }

    public void checkBookmark(String bookmark) {

        Map<String, Object> data = new HashMap<>();
        data.put(FIELD, bookmark);

        sendAction("sendFieldExist", data);
    }

    /**
     * Requests the bookmark list without an id; the overload below adds an id to the payload so
     * the reply can be told apart.
     */
    public void getAllBookmarks() {

        sendAction("sendAllField", Collections.emptyMap());
    }

    @KSMethod
    public void getAllBookmarks(String id) {

        Map<String, Object> data = new HashMap<>();
        data.put("id", id);
        sendAction("sendAllField", data);
    }

    public void isDocChanged() {

        sendAction("sendIsDocChange", Collections.emptyMap());
    }

    public void addBookmarkForSelection(String bookmark) {

        Map<String, Object> data = new HashMap<>();
        data.put(FIELD, bookmark);
        sendAction("setSelectionAsField", data);
    }

    public void getTextByBookmark(String bookmark) {

        Map<String, Object> data = new HashMap<>();
        data.put(FIELD, bookmark);
        sendAction("sendTextByField", data);
    }

    public void setTextStyle(String bookmark, String style) {

        Map<String, Object> data = new HashMap<>();
        data.put(FIELD, bookmark);
        data.put("style", style);
        sendAction("setTextAsTitle", data);
    }

    public void getAllCheckBoxs() {

        sendAction("sendAllCheckBox", Collections.emptyMap());
    }

    /**
     * Each id becomes a WebOfficeCheckBox with the same checked value; no ids, or a null array,
     * sends nothing.
     */
    public void setCheckBoxChecked(boolean checked, String... checkBoxIds) {

        if (null == checkBoxIds || checkBoxIds.length == 0) {
            return;
        }
        List<WebOfficeCheckBox> datas = Arrays.stream(checkBoxIds).map(id -> new WebOfficeCheckBox(id, checked))
                .collect(Collectors.toList());
        sendAction("setCheckBoxValue", datas);
    }

    /**
     * An empty bookmark or no rows sends nothing. newRows is the outer array length, and the whole
     * 2D array is sent as the row data.
     */
    public void addTableRows(String bookmark, String[][] datas) {
        if (StringUtils.isEmpty(bookmark) || null == datas || datas.length == 0) {
            return;
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put(FIELD, bookmark);
        dataMap.put("newRows", datas.length);
        dataMap.put("newRowsData", datas);
        sendAction("addTableRows", dataMap);
    }

    /**
     * Mirrors addTableRows: newColumns is also the outer array length, and the whole 2D array is
     * sent unchanged.
     */
    public void addTableColumns(String bookmark, String[][] datas) {
        if (StringUtils.isEmpty(bookmark) || null == datas || datas.length == 0) {
            return;
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put(FIELD, bookmark);
        dataMap.put("newColumns", datas.length);
        dataMap.put("newColumnsData", datas);
        sendAction("addTableColumns", dataMap);
    }

    /**
     * Always uses the bookmark merge type, so documents are merged at the named bookmark.
     */
    public void mergeDocsByBookmark(String bookmark, String[] docUrls) {

        if (StringUtils.isBlank(bookmark) || null == docUrls || docUrls.length == 0) {
            return;
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put(FIELD, bookmark);
        dataMap.put("mergeType", WebOfficeMergeType.bookmark.getValue());
        dataMap.put("docsUrl", docUrls);
        sendAction("mergeDocs", dataMap);
    }

    /**
     * The bookmark merge type is rejected here and goes through mergeDocsByBookmark instead. The
     * other types are sent with an empty field.
     */
    public void mergeDocs(WebOfficeMergeType mergeType, String[] docUrls) {

        if (null == mergeType || WebOfficeMergeType.bookmark == mergeType || null == docUrls || docUrls.length == 0) {
            return;
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put(FIELD, "");
        dataMap.put("mergeType", mergeType.getValue());
        dataMap.put("docsUrl", docUrls);
        sendAction("mergeDocs", dataMap);
    }

    public void setCaption(String value) {

        Map<String, Object> data = new HashMap<>();
        data.put(VALUE, value);
        sendAction("setCaption", data);
    }

    public void setMenubar(boolean isShow) {

        Map<String, Object> data = new HashMap<>();
        data.put(VALUE, isShow);
        sendAction("setMenubar", data);
    }

    public void setToolbars(boolean isShow) {

        Map<String, Object> data = new HashMap<>();
        data.put(VALUE, isShow);
        sendAction("setToolbars", data);
    }

    public void setTitlebar(boolean isShow) {

        Map<String, Object> data = new HashMap<>();
        data.put(VALUE, isShow);
        sendAction("setTitlebar", data);
    }

    public void setDocAsField(String bookMark) {

        Map<String, Object> data = new HashMap<>();
        data.put(FIELD, bookMark);
        sendAction("setDocAsField", data);
    }

    /**
     * Sends an action with no payload; the single-argument sendAction fills in an empty string as
     * data.
     */
    public void sendOpenStatus() {

        sendAction("sendOpenStatus");
    }

    @KSMethod
    public void saveAsLocal() {

        sendAction("saveAsLocal");
    }

    @KSMethod
    public void insertPictures(List<WebOfficeImage> images) {
        if (null == images || images.isEmpty()) {
            return;
        }
        sendAction("insertPictures", images);
    }

    @KSMethod
    public void addWaterMark(WebofficeWaterMark waterMark) {

        if (null == waterMark) {
            return;
        }
        sendAction("addTextMark", waterMark);
    }

    @KSMethod
    public void delWaterMark() {

        sendAction("delMark");
    }

    /**
     * Returns the live listener list, not a copy, so changes by the caller affect which listeners
     * exist.
     */
    public List<WebOfficeDataListener> getDataListeners() {

        return this.dataListeners;
    }

    private void sendAction(String event) {

        sendAction(event, "");
    }

    /**
     * Common exit for every client action: it looks up the client view proxy from the current view
     * and invokes this control's method, keyed by the control key, with the event name and data.
     */
    private void sendAction(String event, Object data) {

        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        ClientActions.createWebOfficeActionBuilder().setEvent(event).setData(data).invokeControlMethod(proxy, key);
    }

    /**
     * Encrypts the URL according to the configured edit type. "12" and "11" use the token-login
     * session encryption; "3", "21" and "22" use plain session encryption. "3" also gets the
     * OnlyOffice marker appended, so for "3" the result is encryptSession(url) plus
     * "&fromOnlyOffice=1". Any other type leaves the URL unchanged. If encryption throws
     * UnsupportedEncodingException, the URL is returned as it was before that step.
     */
    private Object getOpenUrl(String url) {
        try {
            Object fileEditMode = AttachmentParamUtil.getEditType();
            if ("12".equals(fileEditMode) || "11".equals(fileEditMode)) {
                url = EncreptSessionUtils.encryptTokenLoinSession(url);
            } else if ("3".equals(fileEditMode) || "21".equals(fileEditMode) || "22".equals(fileEditMode)) {
                url = EncreptSessionUtils.encryptSession(url);
            }
            /* 专门为OnlyOffice接口提供 */
            if ("3".equals(fileEditMode)) {
                url = url + "&fromOnlyOffice=1";
            }
        } catch (UnsupportedEncodingException e) {
            return url;
        }
        return url;
    }

    /**
     * Makes or reuses the template document used for a new OnlyOffice file. A cached URL is reused
     * only while the temp file cache still holds that file. Otherwise an empty Word document is
     * written to a local temp file, copied into the temp file cache with a lifetime argument of
     * 7200, and its URL is stored in the shared cache for later calls. The result is always run
     * through encryptSession.
     */
    private String createTempFileAndReturnUrl() {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String docTemplateUrl = redisCache.get("templateDocUrlForOnlyOffice");
        if (StringUtils.isNotBlank(docTemplateUrl)) {
            if (cache.exists(docTemplateUrl)) {
                return EncreptSessionUtils.encryptSession(docTemplateUrl);
            }
        }
        XWPFDocument xwpfDocument = new XWPFDocument();
        File tempFile = null;
        FileInputStream in = null;
        FileOutputStream outputStream = null;
        try {
            tempFile = File.createTempFile("tempFile" + System.currentTimeMillis(), "docx");
            outputStream = new FileOutputStream(tempFile);
            xwpfDocument.write(outputStream);
            in = new FileInputStream(tempFile);
            docTemplateUrl = cache.saveAsFullUrl("tempFile.docx", in, 7200);
            redisCache.put("templateDocUrlForOnlyOffice", docTemplateUrl);
        } catch (Exception e) {
            log.error("create temp file template error", e);
        } finally {
            FileSecurityUtil.safeClose(outputStream);
            FileSecurityUtil.safeClose(in);
            FileSecurityUtil.safeDeleteFile(tempFile);
        }
        return EncreptSessionUtils.encryptSession(docTemplateUrl);
    }

    /**
     * The edit-type helpers below each read the configured type again and compare it with one
     * fixed code. Callers test them in a fixed order, so when two calls return different types,
     * the first match decides the branch.
     */
    private boolean isOnlyOfficeEdit() {
        return "3".equals(AttachmentParamUtil.getEditType());
    }

    private boolean isWpsPublicEdit() {
        return "21".equals(AttachmentParamUtil.getEditType());
    }

    private boolean isWpsPrivateEdit() {
        return "22".equals(AttachmentParamUtil.getEditType());
    }

    private boolean isYozoEdit() {
        return "4".equals(AttachmentParamUtil.getEditType());
    }

    /**
     * Reads the public file-server parameters and treats the app id under wpsappid1 as v3 when it
     * starts with "SX" or is exactly 16 characters long. For example, any 16-character id returns
     * true, and so does "SX" followed by any text. A missing value becomes the text "null", which
     * is four characters without that prefix, so it returns false.
     */
    private boolean isWpsV3Edit() {
        Map<String, Object> newAttachParam = ((IParameterReaderService)ServiceSvcFactory
                .getService(IParameterReaderService.class)).loadPublicParameterFromCache("bos_fileserverconfig");
        String wpsAppId = String.valueOf(newAttachParam.get("wpsappid1"));
        return StringUtils.isNotBlank(wpsAppId) && (wpsAppId.startsWith("SX") || wpsAppId.length() == 16);
    }

    /**
     * Loads the WPS edit handler by class name at run time and calls its createWpsEditUrl with the
     * raw URL and the root page id. Any failure, such as the class missing, is logged and yields
     * an empty string, which is then sent to the client.
     */
    private String getWpsEditUrl(String url) {
        String editUrl = "";
        try {
            Class<?> clazz = Class.forName("kd.bos.svc.attachment.wps.edit.WpsEditHandle");
            String rootPageId = getView().getFormShowParameter().getRootPageId();
            log.info("web office get rootPageId is:" + rootPageId);
            Object actionObject = clazz.newInstance();
            Method actionMethod = clazz.getMethod("createWpsEditUrl", String.class, String.class);
            Object returnValue = actionMethod.invoke(actionObject, url, rootPageId);
            editUrl = returnValue.toString();
        } catch (Exception e) {
            log.error("createWpsEditUrl error", e);
        }
        return editUrl;
    }

    /**
     * For a new file, the URL comes from a freshly prepared or cached template (see
     * createTempFileAndReturnFileInfo); otherwise the given URL is used. The v3 handler is invoked
     * by reflection with a Boolean argument. Any exception is logged and returns an empty file id.
     */
    private String getWpsV3FileId(String url, boolean isNew, WebOfficeFileType type) {// 获取wpsv3版本fileId
        String fileId = "";
        try {
            String finalUrl;
            if (isNew) {// 新建
                Map<String, Object> newFileInfo = this.createTempFileAndReturnFileInfo(type);
                finalUrl = String.valueOf(newFileInfo.get("url"));
            } else {
                finalUrl = url;
            }

            Class<?> clazz = Class.forName("kd.bos.svc.attachment.wps.v3.WpsV3Handle");
            Object actionObject = clazz.newInstance();
            Method actionMethod = clazz.getMethod("getWpsV3FileId", String.class, Boolean.class);
            Object returnValue = actionMethod.invoke(actionObject, finalUrl, false);
            fileId = returnValue.toString();
        } catch (Exception e) {
            log.error("getWpsV3FileId error", e);
        }
        return fileId;
    }

    /**
     * Same reflection pattern as getWpsEditUrl, but for the private WPS handler, and it also
     * passes the edit flag from open as a Boolean.
     */
    private String getWpsPrivateEditUrl(String url, boolean edit) {
        String editUrl = "";
        try {
            Class<?> clazz = Class.forName("kd.bos.svc.attachment.wps.pri.WpsPrivateHandle");
            String rootPageId = getView().getFormShowParameter().getRootPageId();
            log.info("web office get rootPageId is:" + rootPageId);
            Object actionObject = clazz.newInstance();
            Method actionMethod =
                    clazz.getMethod("getEditUrlForWpsPrivate", String.class, String.class, Boolean.class);
            Object returnValue = actionMethod.invoke(actionObject, url, rootPageId, edit);
            editUrl = returnValue.toString();
        } catch (Exception e) {
            log.error("getWpsPrivateEditUrl error", e);
        }
        return editUrl;
    }

    /**
     * Same reflection pattern for the Yozo handler; failures are logged and give an empty edit
     * URL.
     */
    private String getYozoEditUrl(String url) {
        String editUrl = "";
        try {
            Class<?> clazz = Class.forName("kd.bos.svc.attachment.yozo.YozoDocumentHandle");
            String rootPageId = getView().getFormShowParameter().getRootPageId();
            log.info("getYozoEditUrl rootPageId is:" + rootPageId);
            Object actionObject = clazz.newInstance();
            Method actionMethod = clazz.getMethod("getEditUrlForYozo", String.class, String.class);
            Object returnValue = actionMethod.invoke(actionObject, url, rootPageId);
            editUrl = returnValue.toString();
        } catch (Exception e) {
            log.error("getYozoEditUrl error", e);
        }
        return editUrl;
    }

    /**
     * Prepares a template file first, then passes its URL, name and size to the Yozo handler
     * together with the root page id. If preparation failed, the info map is empty and the size
     * cast fails inside the try, so the method logs the error and returns an empty string.
     */
    private String getYozoNewEditUrlBySelf(WebOfficeFileType type) {
        Map<String, Object> newFileInfo = this.createTempFileAndReturnFileInfo(type);
        String newEditFileUrl = "";
        try {
            Class<?> clazz = Class.forName("kd.bos.svc.attachment.yozo.YozoDocumentHandle");
            String rootPageId = getView().getFormShowParameter().getRootPageId();
            log.info("getYozoNewEditUrlBySelf rootPageId is:" + rootPageId);
            String fileName = String.valueOf(newFileInfo.get("fileName"));
            int size = (int)newFileInfo.get("size");
            String url = String.valueOf(newFileInfo.get("url"));
            Object actionObject = clazz.newInstance();
            Method actionMethod =
                    clazz.getMethod("getNewEditUrlForYozo", String.class, String.class, String.class, Integer.class);
            Object returnValue = actionMethod.invoke(actionObject, url, rootPageId, fileName, size);
            newEditFileUrl = returnValue.toString();
        } catch (Exception e) {
            log.error("getYozoNewEditUrlBySelf error", e);
        }
        return newEditFileUrl;
    }

    /**
     * Fixed names per type: word gives temp.docx, excel gives temp.xlsx, ppt gives temp.pptx. Any
     * other value, null included, gives an empty name.
     */
    private String createNewFileName(WebOfficeFileType type) {
        String fileName = "";
        if (WebOfficeFileType.word == type) {
            fileName = "temp.docx";
        } else if (WebOfficeFileType.excel == type) {
            fileName = "temp.xlsx";
        } else if (WebOfficeFileType.ppt == type) {
            fileName = "temp.pptx";
        }
        log.info("wps new file name is:" + fileName);
        return fileName;
    }

    /**
     * One method serves both WPS modes: the flag only changes which handler class and method name
     * are loaded, and both take URL, root page id, file name and size. As with Yozo, an empty info
     * map or a reflection failure leads to an empty URL.
     */
    private String getWpsNewEditUrlBySelf(boolean isWpsPrivate, WebOfficeFileType type) {
        Map<String, Object> newFileInfo = this.createTempFileAndReturnFileInfo(type);
        String newFileUrl = "";
        try {
            String className = "kd.bos.svc.attachment.wps.edit.WpsEditHandle";
            String methodName = "createNewFileUrlBySelf";
            if (isWpsPrivate) {
                className = "kd.bos.svc.attachment.wps.pri.WpsPrivateHandle";
                methodName = "getNewFileEditUrl";
            }
            Class<?> clazz = Class.forName(className);
            String rootPageId = getView().getFormShowParameter().getRootPageId();
            log.info("web office get rootPageId is:" + rootPageId);
            String fileName = String.valueOf(newFileInfo.get("fileName"));
            int size = (int)newFileInfo.get("size");
            String url = String.valueOf(newFileInfo.get("url"));
            Object actionObject = clazz.newInstance();
            Method actionMethod =
                    clazz.getMethod(methodName, String.class, String.class, String.class, Integer.class);
            Object returnValue = actionMethod.invoke(actionObject, url, rootPageId, fileName, size);
            newFileUrl = returnValue.toString();
        } catch (Exception e) {
            log.error("createWpsEditUrl error", e);
        }
        return newFileUrl;
    }

    /**
     * Returns a map with fileName, size and url for a blank file of the requested type. Word and
     * excel get their own branches; every other type, null included, builds a presentation. Each
     * type has its own key in the shared cache, so one template per type is reused across
     * requests.
     */
    private Map<String, Object> createTempFileAndReturnFileInfo(WebOfficeFileType type) {
        String fileName = this.createNewFileName(type);
        String fileType = "";
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        XWPFDocument xwpfDocument = null;
        XMLSlideShow xmlslideshow = null;
        XSSFWorkbook workBook = null;
        String fileInfo;
        if (WebOfficeFileType.word == type) {
            xwpfDocument = new XWPFDocument();
            fileType = "docx";
            fileInfo = redisCache.get("templateWordInfoForWps");
        } else if (WebOfficeFileType.excel == type) {
            workBook = new XSSFWorkbook();
            fileType = "xlsx";
            fileInfo = redisCache.get("templateExcelInfoForWps");
        } else {
            xmlslideshow = new XMLSlideShow();
            fileType = "pptx";
            fileInfo = redisCache.get("templatePptInfoForWps");
        }
        // Cached info is reused only while its URL still exists in the temp file cache. The
        // FILEINFO entry is written again on reuse so it exists for this URL.
        if (StringUtils.isNotBlank(fileInfo)) {
            log.info("return temp file info from cache:" + fileInfo);
            Map<String, Object> cacheMap = SerializationUtils.fromJsonString(fileInfo, Map.class);
            String url = String.valueOf(cacheMap.get("url"));
            if (cache.exists(url)) {
                this.putFileInfoToCache(cacheMap.get("fileName"), cacheMap.get("size"), url);
                return cacheMap;
            }
        }
        File tempFile = null;
        FileInputStream in = null;
        FileOutputStream outputStream = null;
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            tempFile = File.createTempFile("tempFile" + System.currentTimeMillis(), fileType);
            outputStream = new FileOutputStream(tempFile);
            if (WebOfficeFileType.word == type) {
                xwpfDocument.write(outputStream);
            } else if (WebOfficeFileType.excel == type) {
                workBook.write(outputStream);
            } else {
                xmlslideshow.write(outputStream);
            }
            in = new FileInputStream(tempFile);
            // Size is read with available() on a stream freshly opened over the complete local
            // file, before anything is read from it.
            int size = in.available();
            // The template is stored under the fixed name from createNewFileName with a lifetime
            // argument of 7200. The JSON info is then cached under the type's key, so later calls
            // take the reuse path above.
            String docTemplateUrl = cache.saveAsFullUrl(fileName, in, 7200);
            map.put("fileName", fileName);
            map.put("size", size);
            map.put("url", docTemplateUrl);
            if (WebOfficeFileType.word == type) {
                redisCache.put("templateWordInfoForWps", SerializationUtils.toJsonString(map));
            } else if (WebOfficeFileType.excel == type) {
                redisCache.put("templateExcelInfoForWps", SerializationUtils.toJsonString(map));
            } else {
                redisCache.put("templatePptInfoForWps", SerializationUtils.toJsonString(map));
            }

            this.putFileInfoToCache(fileName, size, docTemplateUrl);
        } catch (Exception e) {
            log.error("create temp file template error", e);
        } finally {
            FileSecurityUtil.safeClose(outputStream);
            FileSecurityUtil.safeClose(in);
            FileSecurityUtil.safeDeleteFile(tempFile);
        }
        // On failure the map may be empty or partly filled; callers read fileName, size and url
        // from it without checking.
        log.info("return temp file info:" + SerializationUtils.toJsonString(map));
        return map;
    }

    /**
     * Indexes file info by the id query parameter of the temp file URL, stored in the FILEINFO
     * cache under "FileInfo:" plus that id, as JSON holding the name and size.
     */
    private void putFileInfoToCache(Object name, Object size, String url) {
        Map<String, Object> fileInfoMap = new HashMap<String, Object>();
        String tempFileId = UrlUtil.getParam(url, "id");
        fileInfoMap.put("name", name);
        fileInfoMap.put("size", size);// --文件大小
        fileInfoRedisCache.put("FileInfo:" + tempFileId, SerializationUtils.toJsonString(fileInfoMap));
    }

    private static final String DEFAULT_WEB_OFFICE = "1";
}
