/*
 * Drives a certificate list form. It rewrites the list's filters so that conditions on the
 * user-name column become conditions on certificate ids. It fills each loaded page with the linked
 * user's name and reorders that page by name. It handles toolbar actions to import a certificate,
 * link or unlink a user, show the linked user, and delete certificates. Links are kept in a
 * separate relation entity that pairs a certificate id with a user id, and most actions read or
 * write it alongside the certificate entity. Imports, new links and deletions also write an
 * application log entry.
 */
package kd.bos.designer.ca;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ca.CertInfo;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.svc.ca.CAModule;

public class UserCredentialsListPlugin extends AbstractListPlugin {
    /**
     * Toolbar item keys. itemClick matches the same strings as literals, so a key change must be
     * made in both places.
     */
    private static final String BAR_IMPORT = "bar_import";
    private static final String BAR_RELATION = "bar_relation";
    private static final String BAR_SHOW_USER = "bar_showuser";
    private static final String BAR_UNRELATION = "bar_unrelation";
    private static final String BAR_DELETE = "bar_delete";
    /**
     * Key of the list control whose selected rows every toolbar action reads.
     */
    private static final String BILL_LIST_STAP = "billlistap";
    private static final String BOS_USER = "bos_user";
    private static final String USER_ID = "userid";
    private static final String CERT_ID = "certid";
    private static final String PUBLICKEY = "publickey";
    private static final String NUMBER = "number";
    private static final String BEGIN = "begin";
    private static final String END = "end";
    private static final String NAME = "name";
    private static final String ISSUER = "issue";
    private static final String ENABLE = "enable";
    private static final String STATUS = "status";
    private static final String CERT_NAME = "certname";
    private static final String UNAME = "uname";
    /**
     * Upper-case field key for the creation time, set only when a certificate is imported.
     */
    private static final String CREATE_TIME = "CREATETIME";
    // 证书实体标识
    private static final String BD_USER_CREDENTIALS = "bd_usercredentials";
    // 证书和用户的关联表标识
    private static final String BD_USERANDCERT_RELATION = "bd_userandcertrelation";
    /**
     * Form opened modally by showUser to display the user linked to a certificate.
     */
    private static final String BD_RELATION_USER = "bd_relationuser";
    /**
     * Fragments looked for inside the list's order-by expression to decide whether a page is
     * re-sorted by user name.
     */
    private static final String USERNAME_DESC = "uname desc";
    private static final String USERNAME_ASC = "uname asc";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters;
        if (CollectionUtils.isEmpty(filters = e.getQFilters())) {
            return;
        }

        // Translated filters are collected in a new list because filters is the event's own list,
        // which is cleared and refilled only after the loop has read every entry.
        List<QFilter> inFilterList = new ArrayList<>(5);
        for (QFilter filter : filters) {
            // Runs on the original filter before it is copied, so the added "or" for unlinked
            // certificates is carried into the copy that gets translated.
            dealUserNameEmpty(filter);
            QFilter inFilter = transFilter(filter.__copy(false));
            inFilterList.add(inFilter);

            // 处理子nest里的过滤条件
            List<QFilter.QFilterNest> nests;
            // Nested conditions are translated one at a time and joined back onto the translated
            // root through nestWithRoot, which drops duplicates.
            if ((nests = filter.getNests(true)) != null) {
                for (QFilter.QFilterNest nest : nests) {
                    transFilterNest(inFilter, nest);
                }
            }
        }
        e.getQFilters().clear();
        e.getQFilters().addAll(inFilterList);
    }

    /**
     * 当筛选条件为用户姓名不包含或者不等于某关键字时
     * 需要把未关联用户的证书给筛选出来
     */
    private void dealUserNameEmpty(QFilter rootFilter) {
        // 当过滤条件字段为uname，并且条件为 "not like" 或 "!="
        if (rootFilter != null && UNAME.equals(rootFilter.getProperty()) && ("not like".equals(rootFilter.getCP()) || "!=".equals(rootFilter.getCP()))) {
            // 把没关联用户的证书数据给筛选出来
            rootFilter.or(new QFilter("id","not in", getAllCertIdInRelation()));
        }
    }

    /**
     * 将查询条件转化为证书实体id的查询条件
     */
    private QFilter transFilter(QFilter filter) {
        // 当过滤条件名称为用户名称时，替换为name参数
        if (UNAME.equals(filter.getProperty())) {
            // 检查搜索条件,替换搜索字段
            return relationTransfer(normalSearchReplace(filter));
        }

        // 关键字筛选处理
        String value;
        // A keyword search arrives with property "1" and a value whose part before '#' is a
        // comma-separated field list. For example, "number,uname#abc" is split into one condition
        // per field by ftLikeProcess. A value without '#' passes through unchanged.
        if ("1".equals(filter.getProperty()) && (filter.getValue() != null) && (value = filter.getValue().toString()).contains("#")) {
            return ftLikeProcess(filter, value);
        }
        return filter;
    }

    /**
     * Applies the same translation as transFilter. The result is joined to root with the nest's
     * operator instead of being returned, so a nest whose operator is neither "or" nor "and" adds
     * nothing.
     */
    private void transFilterNest(QFilter root, QFilter.QFilterNest nest) {
        QFilter filter = nest.getFilter();
        String op = nest.getOp();
        // 当过滤条件名称为用户名称时，替换为name参数
        if (UNAME.equals(filter.getProperty())) {
            // 检查搜索条件,替换搜索字段
            nestWithRoot(root, relationTransfer(normalSearchReplace(filter)), op);
        } else {
            // 关键字筛选处理
            String value;
            if ("1".equals(filter.getProperty()) && (filter.getValue() != null) && (value = filter.getValue().toString()).contains("#")) {
                nestWithRoot(root, ftLikeProcess(filter, value), op);
            } else {
                nestWithRoot(root, filter, op);
            }
        }
    }

    /**
     * Builds one condition per listed field, all using the text after the last '#', and ORs them
     * onto the first one. Example: "number,uname#abc" gives a copy with value "number#abc", then
     * an "id in (...)" filter built from users whose name matches "abc". The result is the first
     * filter with the second ORed onto it.
     */
    private QFilter ftLikeProcess(QFilter filter, String value) {
        String[] filterValues = value.split("#");
        String[] filterFields = filterValues[0].split(",");
        QFilter firstFilter = null;
        for (String filterField : filterFields) {
            String newValue = filterField + "#" + filterValues[filterValues.length - 1];
            QFilter processFilter;
            // The uname field does not exist on the certificate entity, so it is searched on the
            // user entity and turned into certificate ids through the relation table.
            if (UNAME.equals(filterField)) {
                processFilter = relationTransfer(fastSearchReplace(filter, newValue));
            } else {
                processFilter = filter.__copy(true);
                processFilter.__setValue(newValue);
            }
            if (firstFilter == null) {
                firstFilter = processFilter;
            } else {
                firstFilter.or(processFilter);
            }
        }
        return firstFilter;
    }

    /**
     * A condition equal, by qfEquals, to the root or to any filter already nested under it is
     * skipped, so translating the same nest twice does not stack identical conditions.
     */
    private void nestWithRoot(QFilter root, QFilter filter, String op) {
        if (root.getNests(true).stream().map(QFilter.QFilterNest::getFilter).anyMatch(a -> qfEquals(filter, a))
                || qfEquals(root, filter)) {
            return;
        }
        if ("or".equalsIgnoreCase(op)) {
            root.or(filter);
        } else if ("and".equalsIgnoreCase(op)) {
            root.and(filter);
        }
    }

    /**
     * Compares only the comparison operator, the property and the value. Nested conditions are not
     * compared, so two filters that differ only in their nests count as equal.
     */
    private boolean qfEquals(QFilter filter, QFilter a) {
        return StringUtils.equals(a.getCP(), filter.getCP())
                && StringUtils.equals(a.getProperty(), filter.getProperty())
                && Objects.equals(a.getValue(), filter.getValue());
    }

    /**
     * Points the condition at the name property so that relationTransfer can run it against the
     * user entity.
     */
    private QFilter normalSearchReplace(QFilter filter) {
        return filter.trans(qf -> {
            qf.__setProperty(NAME);
            return qf;
        });
    }

    /**
     * The value argument, not the filter's own value, is what gets rewritten. For example,
     * "uname#abc" becomes "name#abc", keeping only the text after the last '#'.
     */
    private QFilter fastSearchReplace(QFilter filter, String value) {
        return filter.trans(qf -> {
            String[] split = value.split("#");
            qf.__setValue(split[0].replace(UNAME, NAME) + "#" + split[split.length - 1]);
            return qf;
        });
    }

    /**
     * 使用过滤筛选出用户账号，以便进一步搜索
     */
    private QFilter relationTransfer(QFilter userFilter) {
        // When the condition carries an empty value, no user lookup is made. The condition instead
        // matches certificates that appear in no relation row.
        if (userFilter.getValue() instanceof QEmptyValue) {
            return new QFilter("id", "not in", getAllCertIdInRelation());
        }

        // Two cached lookups: first the user ids matching the name condition, then the certificate
        // ids linked to those users. The certificate list can then be filtered by its own id
        // column.
        List<Object> userIds = BusinessDataServiceHelper.loadFromCache(BOS_USER, "id", userFilter.toArray()).values().stream().map(m -> m.get("id")).collect(Collectors.toList());

        List<Object> certIds = BusinessDataServiceHelper.loadFromCache(BD_USERANDCERT_RELATION, CERT_ID, new QFilter(USER_ID, "in", userIds).toArray()).values().stream().map(m -> m.get(CERT_ID)).collect(Collectors.toList());
        return new QFilter("id", "in", certIds);
    }

    private List<Object> getAllCertIdInRelation() {
        // Lists every certificate id that has a relation row. Both the empty-value case and
        // dealUserNameEmpty use it with "not in" to reach unlinked certificates.
        return BusinessDataServiceHelper.loadFromCache(BD_USERANDCERT_RELATION, CERT_ID, new QFilter(CERT_ID,"is not null", null).toArray()).values().stream().map(m-> m.get(CERT_ID)).collect(Collectors.toList());
    }

    @Override

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Every page load goes through RelationUserListProvider, which is what puts user names
        // into the uname column.
        args.setListDataProvider(new RelationUserListProvider());
    }

    /**
     * 为列表数据填充证书关联用户的姓名，并按用户姓名排序
     */
    static class RelationUserListProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Loads the page through the base provider, then uses two cached lookups to map
            // certificate id to user id and user id to name. Only this page is re-sorted, so the
            // order across pages still follows the base query.
            DynamicObjectCollection rows = super.getData(start, limit);

            // 获取证书id数组
            List<Long> ids = rows.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
            // Relation rows missing either id are left out. Collectors.toMap needs at most one
            // relation row per certificate among those that remain.
            Map<Long, Long> relationMap = BusinessDataServiceHelper.loadFromCache(BD_USERANDCERT_RELATION, new QFilter[] {new QFilter(CERT_ID, "in", ids)}).values().stream()
                    .filter(f -> f.get(CERT_ID) != null && f.get(USER_ID) != null)
                    .collect(Collectors.toMap(m ->  (Long) m.get(CERT_ID), m -> (Long) m.get(USER_ID)));
            // Users missing an id or a name get no entry. A linked certificate whose user has no
            // entry therefore gets a null uname.
            Map<Long, String> userMap = BusinessDataServiceHelper.loadFromCache(relationMap.values().toArray(), BOS_USER).values().stream().filter(f -> f.get("id") != null && f.get("name") != null).collect(Collectors.toMap(m ->  (Long) m.get("id"), m -> m.get("name").toString()));
            rows.forEach(row -> {
                Long userId = relationMap.get(row.getLong("id"));
                if (userId != null) {
                    row.set(UNAME, userMap.get(userId));
                }
            });

            // 排序逻辑
            if (getOrderByExpr() == null) {
                return rows;
            }

            // Names are compared in reverse, so this base comparator yields descending order; the
            // "asc" branch reverses it again. A row with no name comes after the named rows, and so
            // before them in "asc".
            Comparator<DynamicObject> nameComparator = (o1, o2) -> {
                String s1 = o1.getString(UNAME);
                String s2 = o2.getString(UNAME);
                if (s1 != null && s2 != null) {
                    return s2.compareTo(s1);
                }
                return s1 == s2 ? 0 : (s1 == null ? 1 : -1);
            };
            // Matching is by substring and the desc form is checked first. Example with names
            // "Li", "Wang" and one unlinked row: "uname asc" yields unlinked, Li, Wang, and "uname
            // desc" yields Wang, Li, unlinked.
            if (getOrderByExpr().contains(USERNAME_DESC)) {
                // nullsLast only handles a null row object; rows with no name already sort last.
                nameComparator = Comparator.nullsLast(nameComparator);
            } else if (getOrderByExpr().contains(USERNAME_ASC)) {
                nameComparator = Comparator.nullsLast(nameComparator).reversed();
            } else {
                // Ordered by another column: the page keeps the order it came in.
                return rows;
            }

            // 重新排序
            List<DynamicObject> sortedRows = rows.stream().sorted(nameComparator).collect(Collectors.toList());

            // The collection returned by the base provider is refilled in place rather than
            // replaced by the sorted list.
            rows.clear();
            rows.addAll(sortedRows);
            return rows;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // A successful "donothing_delete" operation only opens the confirmation. The records are
        // removed later, in confirmCallBack, after a Yes answer.
        if (evt.getOperationResult() != null && evt.getOperationResult().isSuccess() && "donothing_delete".equals(operateKey)) {
            doBeforeDelete();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Deletion has no case here, because it starts from afterDoOperation.
        switch(evt.getItemKey()) {
            case "bar_import":
                importCert(evt);
                break;
            case "bar_relation":
                relateUser();
                break;
            case "bar_unrelation":
                unrelateUser();
                break;
            case "bar_showuser":
                showUser();
                break;
            default:
                // do nothing
        }
    }

    /**
     * 解绑逻辑
     */
    private void unrelateUser() {
        ListSelectedRowCollection selectRows = getSelectRows();
        if (null == selectRows || selectRows.size() == 0) {
            return;
        }

        // Only one certificate may be unlinked at a time. A multi-row selection shows an error and
        // changes nothing.
        if (selectRows.size() > 1) {
            getView().showErrorNotification(ResManager.loadKDString("不能同时解绑多张证书。", "UserCredentialsListPlugin_17", CAModule.getModuleName(), new Object[0]));
        } else {
            DynamicObject certMessage = BusinessDataServiceHelper.loadSingle(selectRows.get(0).getPrimaryKeyValue(), BD_USER_CREDENTIALS);
            DynamicObject userObj = BusinessDataServiceHelper.loadSingle(BD_USERANDCERT_RELATION, USER_ID, new QFilter[] {new QFilter(CERT_ID, "=", selectRows.get(0).getPrimaryKeyValue())});
            // With no relation row for the certificate, only a tip is shown and nothing is
            // deleted.
            if (userObj != null) {
                long userId = userObj.getLong(USER_ID);
                Object certId = certMessage.getPkValue();
                // Removes the relation row that matches both the selected certificate and the user
                // found for it.
                DeleteServiceHelper.delete(BD_USERANDCERT_RELATION, new QFilter[] {new QFilter(CERT_ID, "=", certId), new QFilter(USER_ID, "=", userId)});
                this.getView().showSuccessNotification(ResManager.loadKDString("解绑成功。", "UserCredentialsListPlugin_19", CAModule.getModuleName(), new Object[0]));
                this.getView().updateView();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未关联用户，无需解绑。", "UserCredentialsListPlugin_18", CAModule.getModuleName(), new Object[0]));
            }
        }
    }

    /**
     * 删除逻辑
     */
    private void doBeforeDelete() {
        ListSelectedRowCollection selectRows = getSelectRows();
        // With nothing selected, a tip is shown and no confirmation box opens, so deleteCert
        // cannot be reached.
        if (null == selectRows || selectRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未选中数据。", "UserCredentialsListPlugin_3", CAModule.getModuleName(), new Object[0]));
            return;
        }

        // The callback id ties the user's answer to confirmCallBack, which compares it with
        // BAR_DELETE without regard to case.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_delete", this);
        getView().showConfirm(ResManager.loadKDString("您确认要删除证书吗？", "UserCredentialsListPlugin_12", CAModule.getModuleName(), new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer to the box opened with the bar_delete id deletes anything.
        if (StringUtils.equalsIgnoreCase(BAR_DELETE, messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            deleteCert();
        }
    }

    /**
     * 导入证书
     */
    private void importCert(ItemClickEvent evt) {
        Toolbar bar = (Toolbar) evt.getSource();
        // The certificate details come from the toolbar that raised the click.
        CertInfo certInfo = bar.getCertInfo();
        // The serial number is the duplicate check. If a certificate with the same number exists,
        // an error is shown and nothing is saved.
        DynamicObject usercert = BusinessDataServiceHelper.loadSingle(BD_USER_CREDENTIALS, PUBLICKEY, new QFilter[] {new QFilter(NUMBER, "=", certInfo.getSerialNumber())});
        if (usercert != null) {
            this.getView().showErrorNotification(ResManager.loadKDString("已存在该证书。", "UserCredentialsListPlugin_0", CAModule.getModuleName(), new Object[0]));
        } else {
            usercert = BusinessDataServiceHelper.newDynamicObject(BD_USER_CREDENTIALS);
            usercert.set(NUMBER, certInfo.getSerialNumber());
            usercert.set(PUBLICKEY, certInfo.getPublicKey());
            usercert.set(CERT_NAME, certInfo.getCertName());
            usercert.set(BEGIN, certInfo.getBegin().getTime());
            usercert.set(END, certInfo.getEnd().getTime());
            usercert.set(NAME, certInfo.getIssuer());
            usercert.set(ISSUER, certInfo.getCertIssuer());
            // Imported certificates start enabled and with status "A".
            usercert.set(ENABLE, "1");
            usercert.set(STATUS, "A");
            usercert.set(CREATE_TIME, new Date());
            SaveServiceHelper.save(new DynamicObject[] {usercert});
            String msg = String.format(ResManager.loadKDString("证书：%s已导入", "UserCredentialsListPlugin_1", CAModule.getModuleName(), new Object[0]), certInfo.getSerialNumber());
            // The list is refreshed before the notice is shown. The log entry reuses the same
            // message text.
            this.getView().updateView();
            this.getView().showSuccessNotification(msg);
            writeLogInfo(ResManager.loadKDString("导入。", "UserCredentialsListPlugin_14", CAModule.getModuleName(), new Object[0]), msg);
        }
    }

    /**
     * 关联用户
     */
    private void relateUser() {
        ListSelectedRowCollection selectRows = this.getSelectRows();
        // An empty selection returns silently. showUser, by contrast, shows a tip in that case.
        if (null == selectRows || selectRows.size() == 0) {
            return;
        }

        if (selectRows.size() > 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("不能同时关联多张证书。", "UserCredentialsListPlugin_4", CAModule.getModuleName(), new Object[0]));
        } else {
            FormShowParameter para = ShowFormHelper.createShowListForm(BOS_USER, false);
            // The callback id routes the user chosen in the picker back to closedCallBack, which
            // creates or changes the link.
            para.setCloseCallBack(new CloseCallBack(this, BAR_RELATION));
            para.setCustomParam("externalUserType", "all");
            this.getView().showForm(para);
        }
    }

    /**
     * 显示用户
     */
    private void showUser() {
        ListSelectedRowCollection selectRows = this.getSelectRows();
        if (null == selectRows || selectRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未选中数据。", "UserCredentialsListPlugin_3", CAModule.getModuleName(), new Object[0]));
        } else if (selectRows.size() > 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("不能同时显示多条数据的关联用户。", "UserCredentialsListPlugin_5", CAModule.getModuleName(), new Object[0]));
        } else {
            // The certificate is loaded only for its certname, which is passed to the dialog
            // together with the linked user's name.
            DynamicObject certMessage = BusinessDataServiceHelper.loadSingle(selectRows.get(0).getPrimaryKeyValue(), BD_USER_CREDENTIALS);
            DynamicObject userObj = BusinessDataServiceHelper.loadSingle(BD_USERANDCERT_RELATION, USER_ID, new QFilter[] {new QFilter(CERT_ID, "=", selectRows.get(0).getPrimaryKeyValue())});
            if (userObj != null) {
                Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userObj.getLong(USER_ID));

                String name = (String)userInfo.get(NAME);
                FormShowParameter parameter = new FormShowParameter();
                // Opens bd_relationuser as a modal dialog. It receives the certificate name and
                // the user name as custom parameters.
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId(BD_RELATION_USER);
                parameter.setCustomParam(CERT_NAME, certMessage.get(CERT_NAME));
                parameter.setCustomParam(NAME, name);
                getView().showForm(parameter);
            } else {
                // An unlinked certificate produces an error instead of the dialog.
                this.getView().showErrorNotification(ResManager.loadKDString("该证书未关联用户。", "UserCredentialsListPlugin_6", CAModule.getModuleName(), new Object[0]));
            }
        }
    }

    /**
     * 删除证书及其与用户的关联关系
     */
    private void deleteCert() {
        ListSelectedRowCollection selectRows = this.getSelectRows();
        Object[] pks = selectRows.getPrimaryKeyValues();
        // 删除证书和用户的关联关系表
        DeleteServiceHelper.delete(BD_USERANDCERT_RELATION, new QFilter[] {new QFilter(CERT_ID, "in", selectRows.getPrimaryKeyValues())});

        MainEntityType met = EntityMetadataCache.getDataEntityType(BD_USER_CREDENTIALS);
        DeleteServiceHelper.delete(met, pks);
        this.getView().updateView();
        BillList billList = this.getView().getControl(BILL_LIST_STAP);
        // The selection is cleared after the refresh so the ids of the deleted rows stay out of
        // the next action.
        billList.clearSelection();
        String msg = ResManager.loadKDString("证书及其关联信息删除成功。", "UserCredentialsListPlugin_7", CAModule.getModuleName(), new Object[0]);
        this.getView().showSuccessNotification(msg);
        writeLogInfo(ResManager.loadKDString("删除。", "UserCredentialsListPlugin_16", CAModule.getModuleName(), new Object[0]), msg);
    }

    private ListSelectedRowCollection getSelectRows() {
        BillList billList = this.getView().getControl(BILL_LIST_STAP);
        return billList.getSelectedRows();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (BAR_RELATION.equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection returnDatas = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // Null return data means the picker was closed without a choice, so nothing changes.
            if (returnDatas != null) {
                ListSelectedRowCollection selectRows = getSelectRows();
                // Only the first returned row is used as the chosen user.
                String primaryKey = returnDatas.get(0).getPrimaryKeyValue().toString();
                Long userId = Long.parseLong(primaryKey);
                String name = returnDatas.get(0).getName();
                MainEntityType met = EntityMetadataCache.getDataEntityType(BD_USERANDCERT_RELATION);
                // usercert is the existing link of the selected certificate. certForUser is any
                // link the chosen user already has. The branches below choose among creating,
                // refusing and moving a link.
                DynamicObject usercert = BusinessDataServiceHelper.loadSingle(BD_USERANDCERT_RELATION, met.getPrimaryKey().getAlias() + "," + USER_ID + "," + CERT_ID, new QFilter[] {new QFilter(CERT_ID, "=", selectRows.get(0).getPrimaryKeyValue())});
                DynamicObject certForUser = BusinessDataServiceHelper.loadSingle(BD_USERANDCERT_RELATION, met.getPrimaryKey().getAlias(), new QFilter[] {new QFilter(USER_ID, "=", userId)});
                if (usercert == null && certForUser == null) {
                    DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(BD_USERANDCERT_RELATION);
                    relation.set(USER_ID, userId);
                    String certIdStr = String.valueOf(selectRows.get(0).getPrimaryKeyValue());
                    Long certId = Long.parseLong(certIdStr);
                    relation.set(CERT_ID, certId);
                    // Throws if the certificate was deleted in the meantime. The save, the refresh
                    // and the log entry are then skipped.
                    certExist(certId); // 检查相应的证书是否存在
                    SaveServiceHelper.save(new DynamicObject[] {relation});
                    this.getView().updateView();
                    String msg = String.format(ResManager.loadKDString("关联成功，该证书已关联：%s。", "UserCredentialsListPlugin_8", CAModule.getModuleName(), new Object[0]), name);
                    this.getView().showSuccessNotification(msg);
                    writeLogInfo(ResManager.loadKDString("关联。", "UserCredentialsListPlugin_15", CAModule.getModuleName(), new Object[0]), msg);
                } else if (usercert != null && primaryKey.equals(String.valueOf(usercert.get(USER_ID)))) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("已关联过该用户：%s", "UserCredentialsListPlugin_9", CAModule.getModuleName(), new Object[0]), name));
                } else if (certForUser != null) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("该用户已经关联证书，一个用户只能拥有一张证书：%s。", "UserCredentialsListPlugin_10", CAModule.getModuleName(), new Object[0]), name));
                } else {
                    // The certificate is linked to another user and the chosen user is free.
                    // Example: certificate C is linked to U1 and U2 is picked, so the existing row
                    // is updated to U2 and no new row is created. This path writes no log entry.
                    usercert.set(USER_ID, userId);
                    SaveServiceHelper.save(new DynamicObject[] {usercert});
                    this.getView().updateView();
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("重新关联用户成功，该证书已关联：%s", "UserCredentialsListPlugin_11", CAModule.getModuleName(), new Object[0]), name));
                }
            }
        }
    }

    private void certExist(Long certId) {
        MainEntityType userCredentialType = EntityMetadataCache.getDataEntityType(BD_USER_CREDENTIALS);
        String msg = ResManager.loadKDString("证书不存在，可能已经被删除。", "UserCredentialsListPlugin_13", CAModule.getModuleName(), new Object[0]);
        // Loads only the primary-key field by id, because the call exists only to test whether the
        // certificate is there.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(certId, BD_USER_CREDENTIALS, userCredentialType.getPrimaryKey().getAlias());
        if (obj == null) {
            throw new KDBizException(msg);
        }
    }

    /**
     * 记入日志
     */
    private void writeLogInfo(String opName, String opDesc) {
        AppLogInfo appLogInfo = new AppLogInfo();
        // The request context holds the user id as a string, so it is parsed to a long for the log
        // record.
        appLogInfo.setUserID(Long.parseLong(RequestContext.get().getUserId()));
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        appLogInfo.setOpTime(new Date());
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setOpDescription(opDesc);
        appLogInfo.setOpName(opName);
        // The form's app id is looked up by number. If no app is found, the log record is written
        // without an app id.
        DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", new QFilter[] {new QFilter(NUMBER, "=", this.getView().getFormShowParameter().getAppId())});
        if (bizApp != null) {
            appLogInfo.setBizAppID(String.valueOf(bizApp.getPkValue()));
        }

        // The entity object for the certificate entity is looked up the same way and is left unset
        // when not found.
        DynamicObject bizObj = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject", new QFilter[] {new QFilter(NUMBER, "=", BD_USER_CREDENTIALS)});
        if (bizObj != null) {
            appLogInfo.setBizObjID(String.valueOf(bizObj.getPkValue()));
        }
        LogServiceHelper.addLog(appLogInfo);
    }
}
