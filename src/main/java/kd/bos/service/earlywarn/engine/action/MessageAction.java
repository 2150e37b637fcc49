/*
 * Sends early-warning messages for the records a warning schedule found, either one message per
 * record or merged messages for all records or for groups of them. execute picks a content
 * compiler (the plugin's, or a default for bill and basedata sources) and an optional handler that
 * supplies links and a public number, then takes the merge path or the single path. Both paths
 * compile content, gather receivers into one MessageReceiver (common receivers, per-record groups,
 * group-field receivers and custom-plugin receivers), build MessageInfo objects in
 * getMessageInfos, which may split them by channel, and send everything in one batch call. In the
 * merge path the same MessageReceiver instance must pass through content grouping before receiver
 * collection, because grouping stores the group-field receivers on it.
 */
package kd.bos.service.earlywarn.engine.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.kit.StringTemplateParser;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.earlywarn.warn.EarlyWarnElement;
import kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo;
import kd.bos.entity.earlywarn.warn.YzjPublicNumberInfo;
import kd.bos.entity.earlywarn.warn.events.CustomReceiversArgs;
import kd.bos.entity.earlywarn.warn.events.MergeMessageArgs;
import kd.bos.entity.earlywarn.warn.impl.KDEarlyWarnCustomReceiver;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnCustomReceiver;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageCompiler;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageHandler;
import kd.bos.entity.earlywarn.warnschedule.MessageContent;
import kd.bos.entity.earlywarn.warnschedule.MessageContentFields;
import kd.bos.entity.earlywarn.warnschedule.MessageTableColumn;
import kd.bos.entity.earlywarn.warnschedule.WarnMessageConfig;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.entity.earlywarn.warnschedule.messageconfig.RelationReceiverTypeEnum;
import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageReceiver;
import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageReceiverType;
import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageReceiverTypeEnum;
import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageSendType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.service.ServiceFactory;
import kd.bos.service.earlywarn.engine.MessageReceiver;
import kd.bos.service.earlywarn.engine.OrgReceiver;
import kd.bos.service.earlywarn.impl.DefaultBillMessageCompiler;
import kd.bos.service.earlywarn.impl.DefaultWarnMessageHandler;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Description 消息动作
 *
 */
public class MessageAction implements IEarlyWarnAction {
    /**
     * Shared static logger. Inside execute and the two send methods a parameter named log hides
     * it, so log there means the EngineLog; elsewhere, as in getMessageInfos and collectOrgPerson,
     * log means this field.
     */
    public static final Log log = LogFactory.getLog(MessageAction.class);
    private static final String BOS_MSERVICE_OPERATION = "bos-mservice-operation";
    /**
     * Tag written with every batch entry to the engine log. It is an instance field, so the
     * localized text is loaded once per MessageAction instance.
     */
    private String ACTION_TAG = ResManager.loadKDString("消息动作", "MessageAction_0", BOS_MSERVICE_OPERATION);
    /**
     * Separator used both to join channel numbers into one notify-type string and to split that
     * string again in splitMessageByChannels.
     */
    private static final char COMMA = ',';

    @Override
    public void execute(EarlyWarnContext context, EngineLog log) {
        // With no compiler (a data source other than bill or basedata and no plugin compiler) or
        // no warning data, the action returns without sending or logging anything.
        IEarlyWarnMessageCompiler compiler = getMessageCompiler(context);
        if (null == compiler) {
            return;
        }
        DynamicObjectCollection list = context.getWarnDataList();
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        WarnSchedule schedule = context.getWarnSchedule();
        boolean needMergeMessage = schedule.getMessageConfig().isMergeSendMessage();
        boolean isQuickProcessing = schedule.getMessageConfig().isQuickProcessing();
        // The handler may be null; the send paths then leave their handleResult map empty, so
        // content URL, mobile URL and public number reach getMessageInfos as null.
        IEarlyWarnMessageHandler handler = getMessageHandler(context, isQuickProcessing);

        // Merging needs both the config flag and at least two records. For example, merge enabled
        // with one record still goes through the single path and uses the single-content template.
        if (needMergeMessage && list.size() > 1) {
            doSendMergeMessage(compiler, handler, list, context, log);
        } else {
            doSendSingleMessage(compiler, handler, list, context, log);
        }

    }

    /**
     * A compiler set on the warning element always wins. Otherwise only BASEDATA and BILL sources
     * get the default bill compiler, and any other source type yields null, which stops execute.
     */
    private IEarlyWarnMessageCompiler getMessageCompiler(EarlyWarnContext context) {
        EarlyWarnElement earlyWarn = context.getEarlyWarn();
        IEarlyWarnMessageCompiler compiler = earlyWarn.getMessageCompiler();
        if (null != compiler) {
            return compiler;
        }

        switch (earlyWarn.getDataSourceTypeObj()) {
            case BASEDATA:
            case BILL:
                return new DefaultBillMessageCompiler();
            default:
                return null;
        }
    }

    /**
     * A handler set on the warning element is returned even when quick processing is off. The
     * default handler is created only when quick processing is on and the source is BASEDATA or
     * BILL; in every other case the result is null.
     */
    private IEarlyWarnMessageHandler getMessageHandler(EarlyWarnContext context, boolean isQuickProcessing) {
        EarlyWarnElement earlyWarn = context.getEarlyWarn();
        IEarlyWarnMessageHandler handler = earlyWarn.getMessageHandler();
        if (null != handler) {
            return handler;
        }
        if (!isQuickProcessing) {
            return null;
        }
        switch (earlyWarn.getDataSourceTypeObj()) {
            case BASEDATA:
            case BILL:
                return new DefaultWarnMessageHandler(context);
            default:
                return null;
        }
    }

    /**
     * 发送合并消息，即将一次定时任务检查出的多条数据合并（或按分组字段分组合并）后发送。
     *
     */
    private void doSendMergeMessage(IEarlyWarnMessageCompiler compiler, IEarlyWarnMessageHandler handler,
                                    DynamicObjectCollection list, EarlyWarnContext context, EngineLog log) {
        // Builds one compiled text per group of records, then one or more MessageInfo objects per
        // group, and sends them all in a single batch.
        log.logBatch(ACTION_TAG, ResManager.loadKDString("开始发送合并预警消息...", "MessageAction_1", BOS_MSERVICE_OPERATION));

        WarnSchedule schedule = context.getWarnSchedule();
        WarnMessageConfig messageConfig = schedule.getMessageConfig();
        String template = messageConfig.getMergeContent();
        // A structured merge content (head, table columns, end) takes precedence over the plain
        // merge template. When it is present the template read just above is not used.
        MessageContent messageContent = messageConfig.getMergeMessageContent();
        String channels = getNotifyTypes(messageConfig);
        log.logBatch(ACTION_TAG, ResManager.loadKDString("消息类型为", "MessageAction_2", BOS_MSERVICE_OPERATION) + channels);

        StringTemplateParser parser = new StringTemplateParser();

        MessageAttachment attachment = null;
        Map<DynamicObjectCollection, String> groupMessages = new HashMap<>();
        // This instance is filled twice: group-field receivers are added during grouping, and
        // common and custom receivers later in getAllReceiverIds. Replacing it between the two
        // steps would drop the group-field receivers.
        MessageReceiver messageReceiver = new MessageReceiver();
        if (compiler != null) {
            if (messageContent != null) {
                groupMessages = groupMessagesByFieldValue(compiler, list, context, messageContent, messageReceiver);
            } else {
                // 编译发送的内容，传入发送内容模板、模板中的字段以及上下文
                template = template == null ? "" : template;
                List<String> fields = new ArrayList<>();
                // The callback only records each macro name and returns an empty replacement, so
                // the parsed text is discarded and the field list is the only result. A null
                // template is parsed as an empty string.
                parser.parse(template, macroName -> {
                    fields.add(macroName);
                    return "";
                });
                // Without structured content the whole record list forms one group keyed by the
                // list itself.
                groupMessages.put(list, compiler.getMergeMessage(template, fields, context));
            }
            // 获取消息附件
            attachment = compiler.getMergeEmailMessageAttachment(context);
        }

        Map<String, String> handleResult = new HashMap<String, String>(3);
        List<YzjPublicNumberInfo> yzjPublicNumberList = getYZJPublicNumberList();
        if (null != handler) {
            // The handler builds one merged message info for the run, so every group gets the same
            // content URL, mobile URL and public number.
            EarlyWarnMessageInfo messageInfo = handler.mergeMessageBuilder(context);
            handleResult = getMessageHandleResult(messageInfo, handler, yzjPublicNumberList);
        }


        // 获取消息接收人
        messageReceiver = getAllReceiverIds(list, context, messageReceiver);

        List<MessageInfo> messageInfos = new ArrayList<>();
        if (MapUtils.isNotEmpty(groupMessages)) {
            String title = context.getWarnSchedule().getMessageConfig().getTitle();
            // Each map key is the collection of records in one group. Receivers are looked up by
            // that collection, and the group's first record is passed on as the data of its
            // messages.
            for (Map.Entry<DynamicObjectCollection, String> entry : groupMessages.entrySet()) {
                messageInfos.addAll(getMessageInfos(channels, title, entry.getValue(), handleResult.get("contentUrl"),
                        handleResult.get("mobContentUrl"), messageReceiver.getGroupFieldReceiversByValue(entry.getKey()),
                        handleResult.get("publicNumber"), attachment, messageReceiver.getCustomReceivers(entry.getKey()),
                        context, entry.getKey().get(0)));
            }
        }

        // The batch result is not read here, so the closing log line carries no count or message
        // ids, unlike the single path.
        MessageCenterServiceHelper.batchSendMessages(messageInfos);
        log.logBatch(ACTION_TAG, ResManager.loadKDString("发送合并预警消息结束", "MessageAction_3", BOS_MSERVICE_OPERATION));
    }


    // 合并消息时，如果设置了 合并发送的消息内容，则需要根据字段 分组，对数据进行分组，然后分别编译
    private Map<DynamicObjectCollection, String> groupMessagesByFieldValue(IEarlyWarnMessageCompiler compiler,
                                                                          DynamicObjectCollection list, EarlyWarnContext context, MessageContent messageContent,
                                                                          MessageReceiver messageReceiver) {
        // With a blank group field all records are compiled as one group and no group-field
        // receivers are collected.
        Map<DynamicObjectCollection, String> contents = new HashMap<>(16);
        WarnMessageConfig messageConfig = context.getWarnSchedule().getMessageConfig();
        String groupField = messageConfig.getGroupField();
        MessageContentFields contentFields = getMessageContentFields(messageContent);
        if (StringUtils.isBlank(groupField)) {
            contents.put(list, compiler.getGroupMergeMessage(new MergeMessageArgs(messageContent, contentFields, list, context)));
            return contents;
        }
        // 消息分组的字段可能是  关联字段.某个字段 的形式，取出分组字段
        String[] splitFields = StringUtils.split(groupField, ".");
        DynamicObjectType dynamicObjectType = list.get(0).getDynamicObjectType();
        IDataEntityProperty property = dynamicObjectType.getProperties().get(splitFields[0]);
        if (null == property) {
            throw new KDException(
                    String.format(ResManager.loadKDString("字段:%s不存在，请重新配置消息分组依据字段。", "MessageAction_100", "bos-earlywarn"), groupField));
        }
        // Records are grouped by the value read with the full dotted path, so equal values share
        // one collection in list order. A null value forms its own group, since HashMap allows a
        // null key. The order of the groups themselves is not defined.
        Map<Object, DynamicObjectCollection> groupData = new HashMap<>();
        for (DynamicObject dynamicObject : list) {
            Object value = dynamicObject.get(groupField);
            groupData.computeIfAbsent(value, v -> new DynamicObjectCollection()).add(dynamicObject);
        }

        // May be null when no custom-receiver plugin is configured; then no group-field receivers
        // are added.
        IEarlyWarnCustomReceiver customReceiver = getCustomReceiverPlugin(context);

        for (DynamicObjectCollection currentData : groupData.values()) {
            MergeMessageArgs mergeMessageArgs = new MergeMessageArgs(messageContent, contentFields, currentData,
                    context);
            contents.put(currentData, compiler.getGroupMergeMessage(mergeMessageArgs));
            if (customReceiver != null) {
                // The plugin is asked once per group for that group's receivers, and only a
                // non-empty result is stored on the MessageReceiver, keyed by the group
                // collection.
                Set<Long> groupMessageReceivers = customReceiver.getGroupMessageReceivers(new CustomReceiversArgs(currentData, groupField));
                if (CollectionUtils.isNotEmpty(groupMessageReceivers)) {
                    messageReceiver.addGroupFieldReceivers(currentData, groupMessageReceivers);
                }
            }
        }

        return contents;
    }

    /**
     * Collects macro names from the head template, the table columns and the end template into one
     * MessageContentFields. A blank head or end adds no fields; the parsed text is discarded as in
     * the merge path.
     */
    private MessageContentFields getMessageContentFields(MessageContent messageContent) {
        MessageContentFields contentFields = new MessageContentFields();
        StringTemplateParser parser = new StringTemplateParser();
        String messageHead = messageContent.getMessageHead();
        if (StringUtils.isNotBlank(messageHead)) {
            parser.parse(messageHead, field -> {
                contentFields.addMessageHeadField(field);
                return "";
            });
        }
        contentFields.setMessageTableFields(getMessageTableFields(messageContent.getTableColumns()));
        String messageEnd = messageContent.getMessageEnd();
        if (StringUtils.isNotBlank(messageEnd)) {
            parser.parse(messageEnd, field -> {
                contentFields.addMessageEndField(field);
                return "";
            });
        }
        return contentFields;
    }

    /**
     * A null or empty column list gives an empty list, and columns with a blank field are skipped,
     * so the result holds only usable field names in column order.
     */
    private List<String> getMessageTableFields(List<MessageTableColumn> tableColumns) {
        List<String> fields = new LinkedList<>();
        if (CollectionUtils.isEmpty(tableColumns)) {
            return fields;
        }
        for (MessageTableColumn tableColumn : tableColumns) {
            String field = tableColumn.getField();
            if (StringUtils.isBlank(field)) {
                continue;
            }
            fields.add(field);
        }
        return fields;
    }

    // 获取所有的人员，包括接收类型和自定义接收插件的接收人
    private MessageReceiver getAllReceiverIds(DynamicObjectCollection list, EarlyWarnContext context,
                                              MessageReceiver messageReceiver) {
        // Common receivers are collected first; then each record's custom-plugin receivers are
        // added to that record's group. An empty list returns only the common receivers.
        MessageReceiver commonReceiverIds = getCommonReceiverIds(list, context, messageReceiver);
        if (CollectionUtils.isEmpty(list)) {
            return commonReceiverIds;
        }
        list.forEach(data -> commonReceiverIds.addReceiverToGroup(data, getCustomReceiverIds(data, context)));
        return commonReceiverIds;
    }

    // 获取接收人的标准方式，角色、用户、关系、部门、外部人员
    private MessageReceiver getCommonReceiverIds(DynamicObjectCollection list, EarlyWarnContext context,
                                                 MessageReceiver messageReceiver) {
        // In the single path no receiver object exists yet, so a new one is created here. The
        // merge path passes in the one that already holds the group-field receivers.
        WarnMessageConfig messageConfig = context.getWarnSchedule().getMessageConfig();
        if (messageReceiver == null) {
            messageReceiver = new MessageReceiver();
        }
        List<WarnMessageReceiverType> receiverTypes = messageConfig.getReceiverTypes();
        Set<String> roleIds = new HashSet<>();
        Set<OrgReceiver> orgReceivers = new HashSet<>();
        // Filled only by relation receivers of the organisation type and keyed by record, so each
        // record can later receive the persons of its own organisations.
        Map<DynamicObject, Set<OrgReceiver>> orgReceiverGroup = new HashMap<>();
        // Users are added directly and relation receivers are resolved per record inside the loop.
        // Role and organisation ids are only collected, so that each kind is resolved with one
        // query after the loop. Ids are parsed with Long.valueOf, which throws
        // NumberFormatException for a non-numeric id. Custom receivers fall to the default branch
        // and are handled by getCustomReceiverIds.
        for (WarnMessageReceiverType type : receiverTypes) {
            for (WarnMessageReceiver receiver : type.getReceivers()) {
                WarnMessageReceiverTypeEnum receiverType = receiver.getReceiverTypeObj();
                switch (receiverType) {
                    case User:
                        String userId = receiver.getId();
                        messageReceiver.addCommonReceiver(Long.valueOf(userId));
                        break;
                    case Role:
                        roleIds.add(receiver.getId());
                        break;
                    case Org:
                        orgReceivers.add(new OrgReceiver(Long.valueOf(receiver.getId()), receiver.getRelationshipType(), receiver.getScope()));
                        break;
                    case RelationPerson:
                        collectRelationPerson(receiver, list, messageReceiver, orgReceiverGroup);
                        break;
                    case ExternalPerson:
                        collectExternalPerson(receiver, messageReceiver);
                        break;
                    default:
                        break;
                        // ignore
                }
            }
        }
        collectRolePerson(roleIds, messageReceiver);
        collectOrgPerson(orgReceivers, messageReceiver, orgReceiverGroup);
        return messageReceiver;
    }

    private void collectExternalPerson(WarnMessageReceiver receiver, MessageReceiver messageReceiver) {
        // For external receivers the id holds the phone number or email address itself, and the
        // relation says which. Any other relation adds nothing.
        if (StringUtils.equals(receiver.getRelation(), "phone")) {
            messageReceiver.addCommonPhones(receiver.getId());
            return;
        }
        if (StringUtils.equals(receiver.getRelation(), "email")) {
            messageReceiver.addCommonEmails(receiver.getId());
        }
    }

    // 收集部门中的人员，部门中的人员可能会有群体之分。部门1中的人员、与每个数据关联的部门中的人员（即分组）
    private void collectOrgPerson(Set<OrgReceiver> orgReceivers, MessageReceiver messageReceiver,
                                  Map<DynamicObject, Set<OrgReceiver>> orgReceiverGroup) {
        // Runs up to two lookups: one for the configured organisations, whose persons become
        // common receivers, and one batched query for the organisations taken from record fields.
        // Each query takes a list of maps built by OrgReceiver.
        IUserService userService = ServiceFactory.getService(IUserService.class);
        if (CollectionUtils.isNotEmpty(orgReceivers)) {
            List<Map<String, Object>> commonQueryParam = new ArrayList<>(orgReceivers.size());
            for (OrgReceiver orgReceiver : orgReceivers) {
                commonQueryParam.add(orgReceiver.convertToMap());
            }
            log.info("获取部门中的人员，参数为：" + commonQueryParam.toString());
            Map<String, List<Long>> commonPerson = userService.getPersonByCondition(commonQueryParam);
            log.info("获取部门中的人员，人员信息为：" + commonPerson.toString());
            // Null person lists in the result are skipped.
            commonPerson.values().forEach(p -> {
                if (p != null) {
                    messageReceiver.addCommonReceivers(p);
                }
            });
        }

        if (MapUtils.isNotEmpty(orgReceiverGroup)) {
            List<Map<String, Object>> groupQueryParam = new ArrayList<>();
            for (Set<OrgReceiver> receivers : orgReceiverGroup.values()) {
                if (CollectionUtils.isEmpty(receivers)) {
                    continue;
                }
                // The organisations of all records go into one query instead of one query per
                // record.
                receivers.forEach(r -> groupQueryParam.add(r.convertToMap()));
            }
            log.info("获取变量中部门的人员，参数为：" + groupQueryParam.toString());
            Map<String, List<Long>> groupPerson = userService.getPersonByCondition(groupQueryParam);
            log.info("获取变量中部门的人员，人员信息为：" + groupPerson.toString());
            for (Map.Entry<DynamicObject, Set<OrgReceiver>> entry : orgReceiverGroup.entrySet()) {
                DynamicObject key = entry.getKey();
                Set<OrgReceiver> orgReceiverSet = entry.getValue();
                if (CollectionUtils.isEmpty(orgReceiverSet)) {
                    continue;
                }
                for (OrgReceiver orgReceiver : orgReceiverSet) {
                    // Persons are looked up by the decimal string of each organisation id. For
                    // example, if record A points to org 100 and record B to org 200, A gets the
                    // list under "100" and B the list under "200".
                    messageReceiver.addReceiverToGroup(key, groupPerson.get(String.valueOf(orgReceiver.getOrgId())));
                }
            }
        }
    }

    private void collectRolePerson(Set<String> roleIds, MessageReceiver messageReceiver) {
        // An empty role set skips the permission lookup. Otherwise the enabled users of all roles
        // become common receivers for every message.
        if (CollectionUtils.isEmpty(roleIds)) {
            return;
        }
        Set<Long> enableUserIds = PermRoleHelper.getEnableUserIds(roleIds);
        messageReceiver.addCommonReceivers(enableUserIds);
    }

    // 收集关联字段带出的接收人，可能是人员、部门、邮箱或手机号，按每条数据分组
    private void collectRelationPerson(WarnMessageReceiver receiver, DynamicObjectCollection list,
                                       MessageReceiver messageReceiver, Map<DynamicObject, Set<OrgReceiver>> orgReceiversGroup) {
        // Resolves one relation receiver against every record. The field path is first widened for
        // sub-entries, then its values go to that record's receiver, email or phone group, or, for
        // organisations, to orgReceiversGroup for the batched lookup in collectOrgPerson. An
        // unknown relationship type adds nothing.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        RelationReceiverTypeEnum relationTypeEnum = RelationReceiverTypeEnum.getBy(receiver.getRelationshipType());
        if (relationTypeEnum == null) {
            return;
        }
        for (DynamicObject data : list) {
            String fullFieldName = getFullFieldName(receiver.getField(), data);
            if (RelationReceiverTypeEnum.PERSON == relationTypeEnum) {
                messageReceiver.addReceiverToGroup(data, getRelationFieldValues(fullFieldName, data));
            } else if (RelationReceiverTypeEnum.ORG == relationTypeEnum) {
                // Several organisation receivers of the same record add to one set.
                Set<OrgReceiver> orgReceivers = orgReceiversGroup.computeIfAbsent(data, d -> new HashSet<>());
                getRelationFieldValues(fullFieldName, data).forEach(v -> orgReceivers.add(new OrgReceiver(v)));
            } else if (RelationReceiverTypeEnum.EMAIL == relationTypeEnum) {
                messageReceiver.addEmailsGroup(data, getExternalReceivers(fullFieldName, data));
            } else if (RelationReceiverTypeEnum.PHONE == relationTypeEnum) {
                messageReceiver.addPhonesGroup(data, getExternalReceivers(fullFieldName, data));
            }
        }
    }

    /**
     * When the first path segment is a sub-entry property, the name of its parent entry is put in
     * front so the path starts at the record's top level. For example, a field "sub.user" whose
     * "sub" is a sub-entry of entry "entry" becomes "entry.sub.user". Other paths are returned
     * unchanged.
     */
    private String getFullFieldName(String field, DynamicObject data) {
        String[] splitFields = StringUtils.split(field, ".");
        IDataEntityProperty entityProperty = ((EntityType) data.getDataEntityType()).findProperty(splitFields[0]);
        if (entityProperty instanceof SubEntryProp) {
            return entityProperty.getParent().getName() + "." + field;
        }
        return field;
    }

    // 从单据中获取 外部接收人信息，如手机号、邮箱。
    private Set<String> getExternalReceivers(String fieldName, DynamicObject data) {
        // Walks the dotted path: a collection value recurses into each row with the rest of the
        // path, and a String value is added. A blank path stops the walk, so a collection reached
        // at the last segment adds nothing. Values of other types are ignored.
        Set<String> fieldValues = new HashSet<>();
        if (StringUtils.isBlank(fieldName)) {
            return fieldValues;
        }
        String[] splitFields = StringUtils.split(fieldName, ".");
        Object value = data.get(splitFields[0]);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection collection = (DynamicObjectCollection) value;
            for (DynamicObject dynamicObject : collection) {
                fieldValues.addAll(getExternalReceivers(getNextField(splitFields), dynamicObject));
            }
        } else if (value instanceof String) {
            fieldValues.add((String) value);
        }
        return fieldValues;
    }

    /**
     * Drops the first segment; for example {"a","b","c"} gives "b.c". A null or one-segment array
     * gives an empty string, which ends the recursive walks.
     */
    private String getNextField(String[] splitFields) {
        if (null != splitFields && splitFields.length > 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < splitFields.length; i++) {
                sb.append(splitFields[i]);
                if (i < splitFields.length - 1) {
                    sb.append('.');
                }
            }
            return sb.toString();
        }
        return "";
    }

    // 从单据中获取 携带其他人员的信息
    private Set<Long> getRelationFieldValues(String fieldName, DynamicObject data) {
        // Walks the dotted path like getExternalReceivers but collects ids. A multi-basedata
        // collection gives each row's "fbasedataid_id", or 0 when that value is not a Long. Any
        // other collection recurses into its rows, a single referenced object gives its primary
        // key (0 when it is not a number), and a plain number is used as is. For example, a
        // basedata field "creator" yields that record's primary key.
        Set<Long> fieldValues = new HashSet<>();
        if (StringUtils.isBlank(fieldName)) {
            return fieldValues;
        }
        String[] splitFields = StringUtils.split(fieldName, ".");
        IDataEntityProperty property = data.getDataEntityType().getProperties().get(splitFields[0]);
        if (null == property) {
            // 字段不存在时不取接收人
            return fieldValues;
        }
        Object value = data.get(splitFields[0]);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection collection = (DynamicObjectCollection) value;
            if (property instanceof MulBasedataProp) {
                for (DynamicObject mulBaseData : collection) {
                    Object baseDataId = mulBaseData.get("fbasedataid_id");
                    fieldValues.add(baseDataId instanceof Long ? (Long) baseDataId : 0L);
                }
                return fieldValues;
            }
            for (DynamicObject dynamicObject : collection) {
                fieldValues.addAll(getRelationFieldValues(getNextField(splitFields), dynamicObject));
            }
        } else if (value instanceof DynamicObject) {
            Object id = ((DynamicObject) value).getPkValue();
            Long receiverId = id instanceof Number ? ((Number) id).longValue() : 0L;
            fieldValues.add(receiverId);
        } else if (value instanceof Number) {
            Long receiverId = ((Number) value).longValue();
            fieldValues.add(receiverId);
        }
        return fieldValues;
    }

    // 获取自定义接收人插件中的人员
    private List<Long> getCustomReceiverIds(DynamicObject object, EarlyWarnContext context) {
        List<Long> receiverIds = new LinkedList<>();
        WarnMessageConfig messageConfig = context.getWarnSchedule().getMessageConfig();
        List<WarnMessageReceiverType> receiverTypes = messageConfig.getReceiverTypes();
        for (WarnMessageReceiverType type : receiverTypes) {
            for (WarnMessageReceiver receiver : type.getReceivers()) {
                WarnMessageReceiverTypeEnum receiverType = receiver.getReceiverTypeObj();
                // Every receiver of the custom type triggers a plugin call; its results are
                // appended, so the list may hold duplicates.
                if (WarnMessageReceiverTypeEnum.CustomReceiver == receiverType) {
                    IEarlyWarnCustomReceiver customReceiver = getCustomReceiver(context);
                    DynamicObject[] dynamicObjects = null;
                    if (object != null) {
                        // The record is reloaded by its "id" with its own type before being handed
                        // to the plugin, once per custom receiver and per record. A null record
                        // gives the plugin a null array.
                        dynamicObjects = BusinessDataServiceHelper.load(new Object[]{object.get("id")}, object.getDynamicObjectType());
                    }
                    receiverIds.addAll(customReceiver.getReceiverIds(context, dynamicObjects));
                }
            }
        }
        return receiverIds;
    }

    /**
     * 非合并时，每条预警数据单独生成消息发送
     *
     */
    private void doSendSingleMessage(IEarlyWarnMessageCompiler compiler, IEarlyWarnMessageHandler handler,
                                     DynamicObjectCollection list, EarlyWarnContext context, EngineLog log) {
        // Builds and sends one message set per record, using the single-content template compiled
        // against that record.
        log.logBatch(ACTION_TAG, ResManager.loadKDString("开始发送预警消息...", "MessageAction_4", BOS_MSERVICE_OPERATION));

        WarnSchedule schedule = context.getWarnSchedule();
        WarnMessageConfig messageConfig = schedule.getMessageConfig();
        String template = messageConfig.getSingleContent();
        StringTemplateParser parser = new StringTemplateParser();
        List<String> fields = new ArrayList<>();
        parser.parse(template, macroName -> {
            // Blank macro names are dropped so the compiler only gets real field names.
            if (StringUtil.isNotBlank(macroName)) {
                fields.add(macroName);
            }
            return "";
        });

        String channels = getNotifyTypes(messageConfig);
        log.logBatch(ACTION_TAG, ResManager.loadKDString("消息类型为", "MessageAction_2", BOS_MSERVICE_OPERATION) + channels);

        List<YzjPublicNumberInfo> yzjPublicNumberList = getYZJPublicNumberList();
        // Common receivers are resolved once for the whole list; only the custom-plugin receivers
        // are added record by record inside the loop.
        MessageReceiver messageReceiver = getCommonReceiverIds(list, context, null);
        List<MessageInfo> messageInfos = new ArrayList<>();
        for (DynamicObject data : list) {
            // 编译发送的内容，传入发送内容模板、模板中的字段以及数据源对象
            String content = compiler.getSingleMessage(template, fields, data, context);
            MessageAttachment attachment = compiler.getSingleEmailMessageAttachment(data, context);

            Map<String, String> handleResult = new HashMap<String, String>(3);
            if (null != handler) {
                EarlyWarnMessageInfo messageInfo = handler.singleMessageBuilder(data, context);
                handleResult = getMessageHandleResult(messageInfo, handler, yzjPublicNumberList);
            }

            // 获取消息接收人
            messageReceiver.addReceiverToGroup(data, getCustomReceiverIds(data, context));
            String title = context.getWarnSchedule().getMessageConfig().getTitle();

            // Nothing is sent until the loop ends, so if getMessageInfos throws for any record, no
            // message of this run is sent.
            messageInfos.addAll(getMessageInfos(channels, title, content, handleResult.get("contentUrl"),
                    handleResult.get("mobContentUrl"), messageReceiver.getReceiversByGroup(data),
                    handleResult.get("publicNumber"), attachment, messageReceiver.getCustomReceiversByGroup(data),
                    context, data));
        }

        List<Long> msgIds = new ArrayList<>();
        // The result is read as a map under "data" whose "successMsgIds" entry is a list of ids;
        // when that entry is absent the logged count is zero.
        Map<String, Object> sendResult = MessageCenterServiceHelper.batchSendMessages(messageInfos);
        Object successMsgIds = ((Map<String, Object>) sendResult.get("data")).get("successMsgIds");
        if (null != successMsgIds) {
            msgIds = (List<Long>) successMsgIds;
        }
        log.logBatch(ACTION_TAG, ResManager.loadKDString("发送预警消息结束，共发送消息", "MessageAction_5", BOS_MSERVICE_OPERATION) + msgIds.size()
                + ResManager.loadKDString("条,消息id：", "MessageAction_6", BOS_MSERVICE_OPERATION) + StringUtil.join(msgIds));
    }

    private Map<String, String> getMessageHandleResult(EarlyWarnMessageInfo messageInfo,
                                                       IEarlyWarnMessageHandler handler, List<YzjPublicNumberInfo> yzjPublicNumberList) {

        // All three keys are always set. A null message info gives empty URLs, and a handler that
        // picks no public number gives an empty public number. Callers pass only a non-null
        // handler.
        Map<String, String> result = new HashMap<>(3);
        if (null == messageInfo) {
            result.put("contentUrl", "");
            result.put("mobContentUrl", "");
        } else {
            result.put("contentUrl", messageInfo.getContentUrl());
            result.put("mobContentUrl", messageInfo.getMobContentUrl());
        }

        YzjPublicNumberInfo publicNumberInfo = handler.getYZJMessagePublicNumber(yzjPublicNumberList);
        if (null == publicNumberInfo) {
            result.put("publicNumber", "");
        } else {
            result.put("publicNumber", publicNumberInfo.getPubNumber());
        }
        return result;
    }

    /**
     * Joins the real send type of each configured type with commas and drops the trailing one; for
     * example types A and B give "A,B". No send types gives an empty string.
     */
    private String getNotifyTypes(WarnMessageConfig messageConfig) {
        List<WarnMessageSendType> sendTypes = messageConfig.getSendTypes();
        if (CollectionUtils.isEmpty(sendTypes)) {
            return "";
        }
        StringBuilder channels = new StringBuilder();
        for (WarnMessageSendType sendType : sendTypes) {
            channels.append(sendType.getRealSendType()).append(COMMA);
        }
        return StringUtils.isBlank(channels) ? "" : channels.substring(0, channels.length() - 1);
    }

    /**
     * 获取选中的自定义接收人插件，未选中时使用默认实现
     *
     * @param context 预警上下文
     */
    private IEarlyWarnCustomReceiver getCustomReceiver(EarlyWarnContext context) {
        // Unlike getCustomReceiverPlugin, this matches on the receiver id "custom_receiver" rather
        // than on the type, and never returns null: without a selected plugin it falls back to
        // KDEarlyWarnCustomReceiver. getCustomReceiverIds calls the result without a null check.
        EarlyWarnElement earlyWarn = context.getEarlyWarn();
        IEarlyWarnCustomReceiver customReceiver = null;

        List<WarnMessageReceiverType> receiverTypes =
                context.getWarnSchedule().getMessageConfig().getReceiverTypes();
        for (WarnMessageReceiverType receiverType : receiverTypes) {
            // Only the first receiver of each type is checked, and a later matching type overrides
            // an earlier one; a type with no receivers is skipped.
            if (CollectionUtils.isNotEmpty(receiverType.getReceivers())
                    && "custom_receiver".equals(receiverType.getReceivers().get(0).getId())) {
                customReceiver = earlyWarn
                        .getSelectedCustomReceiver(receiverType.getReceivers().get(0).getName());
            }
        }

        if (customReceiver != null) {
            return customReceiver;
        }

        return new KDEarlyWarnCustomReceiver();
    }

    private IEarlyWarnCustomReceiver getCustomReceiverPlugin(EarlyWarnContext context) {
        // Matches types whose type string is "custom_receiver" and takes the plugin named by their
        // first receiver; a later match replaces an earlier one. A blank name ends the search and
        // keeps whatever was found before. No match returns null and, unlike getCustomReceiver, no
        // default is used.
        EarlyWarnElement earlyWarn = context.getEarlyWarn();
        IEarlyWarnCustomReceiver customReceiver = null;

        List<WarnMessageReceiverType> receiverTypes =
                context.getWarnSchedule().getMessageConfig().getReceiverTypes();
        if (CollectionUtils.isEmpty(receiverTypes)) {
            return null;
        }
        for (WarnMessageReceiverType receiverType : receiverTypes) {
            if (!StringUtils.equals(receiverType.getType(), "custom_receiver")) {
                continue;
            }
            List<WarnMessageReceiver> receiverTypeReceivers = receiverType.getReceivers();
            if (CollectionUtils.isEmpty(receiverTypeReceivers)) {
                continue;
            }
            String pluginName = receiverTypeReceivers.get(0).getName();
            if (StringUtils.isBlank(pluginName)) {
                break;
            }
            customReceiver = earlyWarn
                    .getSelectedCustomReceiver(pluginName);
        }

        return customReceiver;
    }


    /**
     * 获取要发送的消息，内部人员与自定义接收人分别生成消息
     *
     * @param title 定时任务设置的消息标题
     * @return 要发送的消息列表
     */
    private List<MessageInfo> getMessageInfos(String channels, String title,
                                              String content, String contentUrl, String mobContentUrl, Set<Long> receiverIds, String publicNumber,
                                              MessageAttachment attachment, Map<String, List<String>> customReceivers, EarlyWarnContext context, DynamicObject data) {
        // Builds one template message, then copies it for internal users and for custom receivers,
        // so up to two messages come out before the channel split, which can double them.
        List<MessageInfo> messageInfos = new ArrayList<>();
        MessageInfo messageInfo = new MessageInfo();
        // The no-save flag is set on the template before copying, so both copies carry it when the
        // channel list lacks the in-site channel.
        setSendMC(channels, messageInfo);
        messageInfo.setType("warning");

        messageInfo.setTitle(title);
        // The title is put in front of the content on its own line; for example title "T" and
        // content "C" give "[T]", a line separator, then "C".
        messageInfo.setContent("[" + title + "]" + System.lineSeparator() + content);
        if (verifyMessageAttachment(attachment)) {
            messageInfo.setAttachment(attachment);
        }
        messageInfo.setNotifyType(channels);
        messageInfo.setContentUrl(contentUrl);
        messageInfo.setMobContentUrl(mobContentUrl);
        if (StringUtils.isNotBlank(publicNumber)) {
            messageInfo.setPubaccNumber(publicNumber);
        }
        // Unless the schedule disables the integrity check, a blank title, blank content or no
        // internal user ids aborts the run with a KDBizException, even when custom receivers
        // exist. With the check disabled and no receivers at all, the returned list is empty.
        if (!context.getWarnSchedule().isDisableIntegrity() && (StringUtils.isBlank(title) || StringUtils.isBlank(content) || CollectionUtils.isEmpty(receiverIds))) {
            throw new KDBizException(ResManager.loadKDString("预警方案执行过程中标题、内容或接收人的字段值为空，请检查方案配置或业务预警对象插件。", "MessageAction_101", "bos-earlywarn"));
        }
        messageInfo.setMessageTitle(new LocaleString(title));
        messageInfo.setMessageContent(new LocaleString("[" + title + "]" + System.lineSeparator() + content));
        messageInfo.setSource("cts");
        messageInfo.setMessageTag(new LocaleString(ResManager.loadKDString("预警消息通知", "MessageAction_0", "bos-earlywarn")));
        messageInfo.setMessageSenderName(new LocaleString(ResManager.loadKDString("系统发送", "MessageAction_1", "bos-earlywarn")));

        if (CollectionUtils.isNotEmpty(receiverIds)) {
            MessageInfo messageInfoForUser = messageInfo.copy();
            messageInfoForUser.setUserIds(new ArrayList<>(receiverIds));
            messageInfos.add(messageInfoForUser);
            log.info("消息发送内部人员：" + StringUtils.join(receiverIds.toArray(), COMMA));
        }
        if (MapUtils.isNotEmpty(customReceivers)) {
            MessageInfo messageInfoForCustom = messageInfo.copy();
            // The params are copied into a new map before the custom-receiver entries are merged
            // in and set back on the copy.
            Map<String, Object> params = new HashMap<>(messageInfoForCustom.getParams());
            params.putAll(customReceivers);
            messageInfoForCustom.setParams(params);
            messageInfos.add(messageInfoForCustom);
        }

        splitMessageByChannels(channels, messageInfos, content);

        return messageInfos;
    }

    /**
     * In-site and email channels get content without the "[title]" line, and all other channels
     * keep it. With none of the first kind nothing changes; with only the first kind the title is
     * stripped in place; with both, each message keeps the other channels and a title-free copy is
     * added for in-site and email. An empty channel string splits into one empty entry, which
     * counts as a titled channel.
     */
    private void splitMessageByChannels(String channels, List<MessageInfo> messageInfos, String content) {
        String[] notifyTypes = channels.split(String.valueOf(COMMA));
        StringBuilder noNeedTitleChannels = new StringBuilder();
        StringBuilder needTitleChannels = new StringBuilder();
        for (String notifyType : notifyTypes) {
            if (notifyType.equals(MessageChannels.MC.getNumber()) || notifyType.equals(MessageChannels.EMAIL.getNumber())) {
                noNeedTitleChannels.append(notifyType).append(COMMA);
            } else {
                needTitleChannels.append(notifyType).append(COMMA);
            }
        }

        if (StringUtils.isBlank(noNeedTitleChannels)) {
            // 无邮件或站内信，直接返回
            return;
        }

        if (StringUtils.isBlank(needTitleChannels)) {
            // 只有站内信或邮件渠道，去除标题
            for (MessageInfo messageInfo : messageInfos) {
                messageInfo.setContent(content);
                messageInfo.setMessageContent(new LocaleString(content));
            }
            return;
        }
        // Both lists end with a separator that is cut off here.
        String noNeedTitleChannelStr = noNeedTitleChannels.substring(0, noNeedTitleChannels.length() - 1);
        String needTitleChannelsStr = needTitleChannels.substring(0, needTitleChannels.length() - 1);
        List<MessageInfo> noNeedTitleMessageInfos = new ArrayList<>(messageInfos.size());
        for (MessageInfo messageInfo : messageInfos) {
            messageInfo.setNotifyType(needTitleChannelsStr);
            // The copy is taken before setSendMC runs on the original. The original now lacks the
            // in-site channel and gets the no-save flag; taking the copy first keeps that flag off
            // the copy.
            MessageInfo noNeedTitleMessageInfo = messageInfo.copy();
            setSendMC(needTitleChannelsStr, messageInfo);

            // 新消息去掉标题发送
            noNeedTitleMessageInfo.setNotifyType(noNeedTitleChannelStr);
            setSendMC(noNeedTitleChannelStr, noNeedTitleMessageInfo);
            noNeedTitleMessageInfo.setContent(content);
            noNeedTitleMessageInfo.setMessageContent(new LocaleString(content));
            noNeedTitleMessageInfos.add(noNeedTitleMessageInfo);
        }
        messageInfos.addAll(noNeedTitleMessageInfos);
    }

    private void setSendMC(String channels, MessageInfo messageInfo) {
        // Messages not sent to the in-site channel are marked with "noSaveMessage", beside any
        // custom-receiver params set earlier.
        if (!channels.contains(MessageChannels.MC.getNumber())) {
            // The flag is only added, never removed, and it is skipped when the channel string
            // contains the in-site channel number.
            Map<String, Object> params = new HashMap<>(messageInfo.getParams());
            params.put("noSaveMessage", true);
            messageInfo.setParams(params);
        }
    }


    /**
     * An attachment is used only when it exists and both its attachment list and its name list are
     * non-empty.
     */
    private boolean verifyMessageAttachment(MessageAttachment attachment) {
        if (null == attachment) {
            return false;
        }
        if (null == attachment.getAttachments() || 0 == attachment.getAttachments().size()) {
            return false;
        }
        if (null == attachment.getAttachmentNames() || 0 == attachment.getAttachmentNames().size()) {
            return false;
        }
        return true;
    }

    private static List<YzjPublicNumberInfo> getYZJPublicNumberList() {
        // Reads public-number settings from the cached channel configuration with number
        // "yunzhijia" and turns each JSON entry into a YzjPublicNumberInfo. Each send path calls
        // this once per run.
        List<YzjPublicNumberInfo> publicList = new ArrayList<YzjPublicNumberInfo>();
        // 云之家的公众号信息 mobileappconfig
        Map<Object, DynamicObject> publicNumbers = BusinessDataServiceHelper.loadFromCache("msg_channel",
                "mobileappconfig", new QFilter[]{new QFilter("number", "=", "yunzhijia")});
        if (null == publicNumbers || 0 == publicNumbers.size()) {
            return publicList;
        }
        JSONArray publicNumberArr = null;
        // If several configuration rows match, each one overwrites the array, so only the last
        // row's entries are used.
        for (DynamicObject value : publicNumbers.values()) {
            publicNumberArr = JSONArray.parseArray(value.getString("mobileappconfig"));
        }

        if (null != publicNumberArr) {
            // Each array element becomes one info object built from six string fields; a missing
            // key is passed on as null.
            for (int i = 0; i < publicNumberArr.size(); i++) {
                JSONObject publicNumber = publicNumberArr.getJSONObject(i);
                String pubName = publicNumber.getString("pubaccname");
                String pubNumber = publicNumber.getString("pubaccnumber");
                String pubAppId = publicNumber.getString("appid");
                String pubApiUrl = publicNumber.getString("pubaccapiurl");
                String pubAccessUrl = publicNumber.getString("accrediturl");
                String pubId = publicNumber.getString("pubaccid");
                publicList.add(
                        new YzjPublicNumberInfo(pubName, pubNumber, pubId, pubAppId, pubApiUrl, pubAccessUrl));
            }
        }
        return publicList;
    }

}
