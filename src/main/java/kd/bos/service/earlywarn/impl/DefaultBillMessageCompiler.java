/*
 * Fills a message template with values read from early-warning data rows, using a
 * StringTemplateParser that looks each placeholder up through a map of field to text. A single
 * message reads one row; a merged message joins values across the context's warning data list,
 * shows at most a configurable count and logs the full text; a group merge renders head and end
 * lines per row, collects table cells for MessageTableBuilder, then fits everything under a
 * character limit. Every row-field lookup goes through dataProcessing, and a NoFieldError from it
 * becomes the literal text "{field}". The user time zone is resolved once and cached on the
 * instance.
 */
package kd.bos.service.earlywarn.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.kit.StringTemplateParser;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.earlywarn.warn.events.MergeMessageArgs;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageCompiler;
import kd.bos.entity.earlywarn.warnschedule.MessageContent;
import kd.bos.entity.earlywarn.warnschedule.MessageContentFields;
import kd.bos.entity.earlywarn.warnschedule.MessageTableColumn;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.InteTimeZone;
import kd.bos.service.earlywarn.MessageTableBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 预警消息编译器
 */
public class DefaultBillMessageCompiler implements IEarlyWarnMessageCompiler
{
	private static final String TOTAL_COUNT = "totalCount";
	private static final String WARN_SCHEDULE_NAME = "warnSchedule.name";
	private static final String WARN_SCHEDULE_NUMBER = "warnSchedule.number";
	private static final String EARLY_WARN_NAME = "earlyWarn.name";
	private static final String EARLY_WARN_NUMBER = "earlyWarn.number";
	/**
	 * Fields resolved from the context's warn schedule and early-warn metadata instead of row
	 * data; isOnlyContainCommonFields checks against this list to decide whether head and end
	 * lines are rendered only once.
	 */
	private static final List<String> commonFields = Arrays.asList(TOTAL_COUNT, WARN_SCHEDULE_NAME, WARN_SCHEDULE_NUMBER, EARLY_WARN_NAME, EARLY_WARN_NUMBER);
	/**
	 * Key read from each multi-select base data item to reach the referenced base data object, on
	 * which fieldKey is then resolved.
	 */
	private static final String FBASEDATAFIELDINFO = "fbasedataid";
	private static final Log logger = LogFactory.getLog(DefaultBillMessageCompiler.class);
	/**
	 * Null until the first date-time value is formatted; see getTimeZone.
	 */
	private InteTimeZone timeZone;
	/**
	 * Budget for the group merge message; the head length is subtracted before the table is built,
	 * and buildMergeMessage cuts whatever is left over.
	 */
	private static final int MESSAGE_CONTENT_LIMIT = 520000;//消息内容长度限制（单位：字符）
	/**
	 * Length of the "</br>" joiner placed between head lines in HTML form, added once per head
	 * line to messageHeadLength.
	 */
	private static final int ROW_TAG_LENGTH = 5;//每行分隔标签</br>的字符长度

	/**
	 *  1.单条发送时: 处理所有入参字段
	 */
	@Override
	public String getSingleMessage(String expression, List<String> fields, DynamicObject data, EarlyWarnContext context) {
		// fields must not be null, because its size is read right below.
		if (null == expression || null == data) {
			return "";
		}
		Map<String, String> macroMap = new HashMap<>(fields.size());
		String processResult;
		for (String field : fields) {
			processResult = "";
			try {
				// One field can yield several values, for example one per entry row, and these are
				// joined with the full-width comma.
				processResult = String.join("，", this.dataProcessing(null, field, data, null, context));
			} catch (KDBizException e) {
				// A missing field keeps the placeholder text "{field}" in the message; any other
				// business error is rethrown.
				if ("NoFieldError".equalsIgnoreCase(e.getErrorCode().getCode())) {
					processResult = "{" + field + "}";
				} else {
					throw e;
				}
			}
			macroMap.put(field, processResult);
		}
		StringTemplateParser parser = new StringTemplateParser();
		return parser.parse(expression, macroMap::get);
	}

	/**
	 * 解析字段并获取数据值
	 */
	private List<String> dataProcessing(String parentFieldKey, String fieldKey, DynamicObject data,
										IDataEntityProperty entityProperty, EarlyWarnContext context) {
		String[] fieldParts;
		Object parentDynamicObject;
		List<String> dataValue = new ArrayList<>();

		/*
		 * 解析特殊字段
		 */
		if (fieldKey.contains(".")) {  //点（.）之前为所属实体，之后为实体字段
			/*
			 * 分割字段串
			 */
			fieldParts = StringUtils.split(fieldKey, "\\.", 2);  //fieldParts 0:所属实体  1:实体字段
			// Splits on the first dot only, so "entry.material.name" gives parent "entry" and rest
			// "material.name", which the recursion splits again.
			parentFieldKey = fieldParts[0];
			fieldKey = fieldParts[1];
			// The parent is looked up on the current row's type; an unknown parent raises
			// NoFieldError, which callers turn into the placeholder.
			entityProperty = data.getDataEntityType().getProperties().get(parentFieldKey);
			if (entityProperty == null) {
				throw new KDBizException(new ErrorCode("NoFieldError", "NoFieldError"));
			}

			/*
			 * 判断是否为子列表属性、基础资料属性等
			 */
			parentDynamicObject = data.get(parentFieldKey);
			// Collection values such as entries are handled row by row by
			// collectionPropProcessing, which recurses with the collection property as
			// entityProperty.
			if (parentDynamicObject instanceof DynamicObjectCollection) {
				return collectionPropProcessing(parentFieldKey, fieldKey, entityProperty, context, (DynamicObjectCollection) parentDynamicObject);
			}
			if (entityProperty instanceof BasedataProp) {  //基础资料属性直接用完整字段路径取值
				// Base data is not walked step by step: the whole dotted path, e.g.
				// "customer.name", is handed to data.get, and the recursion stops here.
				dataValue.add(getDataValue(StringUtils.join(fieldParts, "."), data, entityProperty, null));
				return dataValue;
			}
			// Any other nested object recurses with the rest of the path; a value that is not a
			// DynamicObject, including null, raises NoFieldError.
			if (parentDynamicObject instanceof DynamicObject) {   //非子列表、基础资料属性等情况
				dataValue.addAll(this.dataProcessing(parentFieldKey, fieldKey, (DynamicObject) parentDynamicObject, entityProperty, context));
			} else {
				throw new KDBizException(new ErrorCode("NoFieldError", "NoFieldError"));
			}
		} else if (entityProperty instanceof EntryProp) {  //当前表为子列表实体
			// Reached from collectionPropProcessing with a plain field on an entry row;
			// entityProperty is reset to null so the field is resolved on the row's own type.
			return dataProcessing(parentFieldKey, fieldKey, data, null, context);
		} else {
			if (entityProperty == null) {
				// Top-level or nested plain field: the property comes from the current row's type,
				// and an unknown key raises NoFieldError.
				entityProperty = data.getDataEntityType().getProperties().get(fieldKey);
				if (entityProperty == null) {
					throw new KDBizException(new ErrorCode("NoFieldError", "NoFieldError"));
				}
			}
			// Every branch ends in getDataValue, which dispatches on the property type; only the
			// combo branch also passes the property as otherObject, because that is where the
			// combo items come from.
			if (entityProperty instanceof MulBasedataProp) {
				dataValue.add(getDataValue(fieldKey, data, entityProperty, null));
			} else if (entityProperty instanceof ComboProp) {
				// 下拉框处理
				dataValue.add(getDataValue(fieldKey, data, entityProperty, data.getDataEntityType().getProperties().get(fieldKey)));
			} else if (entityProperty instanceof DateTimeProp) {
				dataValue.add(getDataValue(fieldKey, data, entityProperty, null));
			} else if (entityProperty instanceof TimeProp) {
				dataValue.add(getDataValue(fieldKey, data, entityProperty, null));
			} else {
				dataValue.add(getDataValue(fieldKey, data, entityProperty, null));
			}
		}
		return dataValue;
	}

	/**
	 * （子列表、分录）属性数据处理
	 * @param parentFieldKey 主表字段标识
	 * @param fieldKey 表字段标识
	 * @param entityProperty 字段标识数据属性
	 * @param context 本次预警上下文信息
	 * @param parentDynamicObject 主表数据
	 * @return 多条处理结果
	 */
	private List<String> collectionPropProcessing(String parentFieldKey, String fieldKey, IDataEntityProperty entityProperty, EarlyWarnContext context, DynamicObjectCollection parentDynamicObject) {
		//子列表预警信息的翻译信息 返回结果集
		List<String> dataValue = new ArrayList<>();
		DynamicCollectionProperty childProperty;
		// Rows are filtered only when the property is an EntryProp and the warn schedule is by
		// entry; otherwise every row is included.
		boolean isNeedCheck = false;   // isNeedCheck 是否需要检查子列表（分录）是否需要播发的标识

		//如果起先是分录且预警方案是分录预警，那么需要逐个为子列表属性进行筛选
		if ((entityProperty instanceof EntryProp) && context.getWarnSchedule().isByEntry()) {
			isNeedCheck = true;
		}

		// Only reached when the parent value is a DynamicObjectCollection, so the property is
		// treated as its collection property.
		childProperty = (DynamicCollectionProperty) entityProperty;

		//获取子列表内部分录主键Id字段
		String entryIdName = "";
		// 分录Id的编号
		String primaryKeyName;
		// entryIdName becomes "parent.primaryKey", for example "entryentity.id", which is the
		// column read from plain warn data; with no item type it stays empty and, when filtering
		// is on, every row is skipped.
		IDataEntityType type = childProperty.getDynamicCollectionItemPropertyType();
		if (null != type) {
			primaryKeyName = type.getPrimaryKey().getName();
			entryIdName = StringUtils.join(new Object[]{parentFieldKey, primaryKeyName}, ".");
		}

		for (DynamicObject dynamicObject : parentDynamicObject) {
			boolean needSend = true;
			if (isNeedCheck) {
				needSend = checkEntryRowIsNeedSend(entryIdName, context, dynamicObject.getPkValue());
			}

			if (!needSend) {
				continue;
			}

			// Recursion works on one row at a time, so each kept row adds its own values in
			// collection order.
			dataValue.addAll(this.dataProcessing(parentFieldKey, fieldKey, dynamicObject, entityProperty, context));
		}

		return dataValue;
	}

	/**
	 * 检查子列表（分录）是否需要播发
	 *
	 * @param entryIdName 子列表分录id字段名称
	 * @param context     本次预警上下文信息
	 * @param entryId     子列表数据当前分录主键
	 * @return 是否需要发送（播放）
	 */
	private boolean checkEntryRowIsNeedSend(String entryIdName, EarlyWarnContext context, Object entryId) {
		DynamicObjectCollection plainWarnDataList = context.getPlainWarnData();
		// With no plain warn data, no entry row is reported.
		if (null == plainWarnDataList || 0 == plainWarnDataList.size()) {
			return false;
		}
		//子列表数据还在当前分录主键列表中需要播发
		for (DynamicObject plainData : plainWarnDataList) {
			// Linear scan per entry row; equals needs the primary key and the plain data column to
			// have the same Java type.
			if (StringUtils.isNotBlank(entryIdName) && entryId.equals(plainData.get(entryIdName))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取指定字段的数据值
	 * @param fieldKey 字段标识
	 * @param data 预警数据
	 * @param property 数据属性
	 * @param otherObject 其他数据对象，例如可以是组合属性
	 * @return 数据值
	 */
	private String getDataValue(String fieldKey, DynamicObject data, IDataEntityProperty property, Object otherObject) {
		StringBuilder dataValue = new StringBuilder();
		String value;
		try {
			// Dispatch order: combo, multi-select base data (read through the fbasedataid item and
			// followed by a comma that is cut at the end), date-time, time, then a raw value.
			if (property instanceof ComboProp) {
				// 下拉框
				List<ValueMapItem> comboItems = ((ComboProp) otherObject).getComboItems();
				String selectedValues = (String) data.get(fieldKey);
				// Multi-select combos are stored wrapped in commas, such as ",A,C,", which is cut
				// to "A,C" before splitting.
				if (selectedValues.startsWith(",") && selectedValues.endsWith(",")) {
					selectedValues = selectedValues.substring(1, selectedValues.length() - 1);
				}
				if (selectedValues.length() > 0) {
					List<String> selectedValuesList = Arrays.asList(selectedValues.split(","));
					// Names are appended in combo item order rather than selection order, each
					// followed by a full-width comma.
					comboItems.forEach(comboItem -> selectedValuesList.forEach(selectedValue -> {
						if (selectedValue.equals(comboItem.getValue())) {
							dataValue.append(comboItem.getName()).append("，");
						}
					}));
					// Drops the comma after the last name.
					dataValue.deleteCharAt(dataValue.length() - 1);
				}
			} else if (property instanceof MulBasedataProp) {
				// 多选基础资料
				dataValue.append(getDataValue(fieldKey, (DynamicObject) data.get(FBASEDATAFIELDINFO), null, null)).append("，");
			} else if (property instanceof DateTimeProp) {
				// 日期格式
				dataValue.append(formatDateTimeValue(fieldKey, data, (DateTimeProp) property));
			} else if (property instanceof TimeProp) {
				// 时间格式
				dataValue.append(formatTimeValue(fieldKey, data, (TimeProp) property));
			} else {
				// 其他方式
				Object fieldValue = data.get(fieldKey);
				if (null == fieldValue) {
					fieldValue = "";
				} else {
					// toPlainString avoids scientific notation, e.g. a value of 1E+3 is shown as
					// "1000".
					if (fieldValue instanceof BigDecimal) {
						BigDecimal bigDecimal = (BigDecimal) fieldValue;
						fieldValue = bigDecimal.toPlainString();
					}
				}
				dataValue.append(fieldValue);
			}
		} catch (ORMDesignException e) {
			// ORMDesignException from reading an unknown property becomes NoFieldError so callers
			// can show the placeholder; other exceptions are logged and whatever was appended so
			// far is returned.
			throw new KDBizException(new ErrorCode("NoFieldError", "NoFieldError"));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		value = dataValue.toString();
		// 截掉末尾逗号
		if (value.endsWith("，")) {
			// Strips the comma left after a multi-select base data value.
			value = value.substring(0, value.length() - 1);
		}
		return value;
	}

	/**
	 * 格式化时间字段的属性值
	 * @param fieldKey 字段标识
	 * @param data 当前数据
	 * @param property 字段属性
	 * @return 格式化后的值
	 */
	private Object formatTimeValue(String fieldKey, DynamicObject data, TimeProp property) {
		// A null value gives an empty string.
		Object formatValue = data.get(fieldKey);
		if (null == formatValue) {
			formatValue = "";
		} else {
			try {
				// Formatted with the property's DateFormat; on failure the raw value is returned.
				formatValue = property.getDateFormat().format(data.get(fieldKey));
			} catch (Exception e) {
				logger.error("时间字段转换错误", e);
			}
		}
		return formatValue;
	}

	/**
	 * 格式化日期类型的属性值
	 * @param fieldKey   字段标识
	 * @param data       当前数据
	 * @param property   字段属性
	 * @return 格式化后的值
	 */
	private Object formatDateTimeValue(String fieldKey, DynamicObject data, DateTimeProp property) {
		// A null date gives an empty string; on a formatting error the raw Date is returned.
		Date dateValue = data.getDate(fieldKey);
		Object formatValue = dateValue;
		if (null == dateValue) {
			return "";
		}
		try {
			// Formatted in the current user's time zone with the property's date format.
			formatValue = this.getTimeZone().format(dateValue, property.getDateFormat());
		} catch (Exception e) {
			logger.error("日期字段转换错误", e);
		}
		return formatValue;
	}

	/*
	 * 2.批量发送
	 */
	@Override
	public String getMergeMessage(String expression, List<String> fields, EarlyWarnContext context) {
		if (null == expression) {
			return "";
		}
		// Display limit per field, read from a system property and clamped to 1 through 1000.
		int msgCounts = getMergeMessageCounts();
		Map<String, String> macroMap = new HashMap<>();
		// Holds untruncated values, used only for the log line below.
		Map<String, String> allDataMap = new HashMap<>();
		Object value;
		for (String field : fields) {
			// Context-level fields have the same value for every row, so each is resolved once
			// without reading the rows.
			if (StringUtils.equals(TOTAL_COUNT, field)) {
				value = context.getWarnDataList().size();
				macroMap.put(field, StringUtil.toSafeString(value));
				allDataMap.put(field, StringUtil.toSafeString(value));
				continue;
			}
			if (StringUtils.equals(EARLY_WARN_NAME, field)) {
				value = context.getEarlyWarn().getName().toString();
				macroMap.put(field, (String) value);
				allDataMap.put(field, (String) value);
				continue;
			}
			if (StringUtils.equals(EARLY_WARN_NUMBER, field)) {
				value = context.getEarlyWarn().getNumber();
				macroMap.put(field, (String) value);
				allDataMap.put(field, (String) value);
				continue;
			}
			if (StringUtils.equals(WARN_SCHEDULE_NAME, field)) {
				value = context.getWarnSchedule().getName().toString();
				macroMap.put(field, (String) value);
				allDataMap.put(field, (String) value);
				continue;
			}
			if (StringUtils.equals(WARN_SCHEDULE_NUMBER, field)) {
				value = context.getWarnSchedule().getNumber();
				macroMap.put(field, (String) value);
				allDataMap.put(field, (String) value);
				continue;
			}

			// Returns either an empty list or two entries, index 0 being the truncated text and
			// index 1 the full text.
			List<String> processResult = getMergeFieldResult(context, field, msgCounts);
			if (processResult.isEmpty()) {
				macroMap.put(field, "");
				allDataMap.put(field, "");
			} else {
				macroMap.put(field, processResult.get(0));
				allDataMap.put(field, processResult.get(1));
			}
		}

		// 预警完整消息，仅打印日志
		String title = context.getWarnSchedule().getMessageConfig().getTitle();
		StringTemplateParser logParser = new StringTemplateParser();
		try {
			// The full message is only logged, with the title in front; any failure here is logged
			// and does not stop the message from being returned.
			logger.info(ResManager.loadKDString("预警完整消息：", "DefaultBillMessageCompiler_0", "bos-earlywarn") + title + logParser.parse(expression, allDataMap::get));
		} catch (Exception e) {
			logger.error(e);
		}

		StringTemplateParser parser = new StringTemplateParser();
		return parser.parse(expression, macroMap::get);
	}

	/*
	 * 读取限制显示参数
	 */
	private int getMergeMessageCounts() {
		// Default of 20 when the property is unset.
		String messageCounts = System.getProperty("earlywarn_merge_message_counts", "20");
		Pattern pattern = Pattern.compile("[0-9]*");
		// Values with non-digits, such as "-5" or "abc", fall back to 20.
		if (!pattern.matcher(messageCounts).matches()) {
			return 20;
		}
		int counts = Integer.parseInt(messageCounts);//字符串转换成int类型
		// Clamped to 1 through 1000: "0" gives 1 and "5000" gives 1000.
		if (counts < 1) {
			counts = 1;
		} else if (counts > 1000) {
			counts = 1000;
		}
		return counts;
	}

	/*
	 * 获取预警信息的展示信息
	 */
	private List<String> getMergeFieldResult(EarlyWarnContext context, String field, int msgCounts) {
		List<String> resultList = new ArrayList<>();
		DynamicObjectCollection dataList = context.getWarnDataList();
		// Without warning data the caller puts an empty string in the map.
		if (null == dataList || 0 == dataList.size()) {
			return resultList;
		}
		List<String> result = new ArrayList<>();
		List<String> allResult = new ArrayList<>();
		DynamicObject data;
		List<String> oneDataList;
		for (int i = 0; i < dataList.size(); i++) {
			data = dataList.get(i);
			try {
				oneDataList = this.dataProcessing(null, field, data, null, context);
				// Only the first msgCounts rows add to the shown result, but one row can add
				// several values, so the result can still hold more than msgCounts values.
				if (i < msgCounts) {
					result.addAll(oneDataList);
				}
				allResult.addAll(oneDataList);
			} catch (KDBizException e) {
				if ("NoFieldError".equalsIgnoreCase(e.getErrorCode().getCode())) {
					// A missing field adds the placeholder to both lists for each row, whatever
					// the row index.
					result.add("{" + field + "}");
					allResult.add("{" + field + "}");
				} else {
					throw e;
				}
			}
		}
		String dots = "";
		// Rows past the limit were left out, so the shown text ends in an ellipsis.
		if (result.size() < allResult.size()) {
			dots = "...";
		}
		if (result.size() > msgCounts) {
			// Keeps the first msgCounts-1 values and the last one: with msgCounts 3 and
			// [a,b,c,d,e], indices 2 and 3 are cleared, leaving [a,b,e] plus "...".
			result.subList(msgCounts - 1, result.size() - 1).clear();
			dots = "...";
		}

		resultList.add(String.join("，", result) + dots);
		resultList.add(String.join("，", allResult));
		return resultList;
	}

	/**
	 * 普通合并生成汇总消息
	 */
	@Override
	public String getGroupMergeMessage(MergeMessageArgs mergeMessageArgs) {
		List<String> headMessages = new ArrayList<>();//汇总消息头列表
		List<String> endMessages = new ArrayList<>();//汇总消息尾列表
		StringTemplateParser parser = new StringTemplateParser();
		List<Map<String, List<String>>> tableFieldValue = new ArrayList<>();//表格字段的格式值
		MessageContentFields fields = mergeMessageArgs.getContentFields();//消息字段
		List<String> messageHeadFields = fields.getMessageHeadFields();//头部字段
		List<String> messageEndFields = fields.getMessageEndFields();//尾部字段
		// When the head has only common fields (or none), every row would give the same line, so
		// it is rendered only for the first row.
		boolean isContinueHead = !isOnlyContainCommonFields(messageHeadFields);//头字段是否继续
		boolean isContinueEnd = !isOnlyContainCommonFields(messageEndFields);//尾字段是否继续
		Map<String, String> macroMap;

		//通用表格列信息及字段格式值构造
		MessageContent messageContent = mergeMessageArgs.getMessageContent();
		EarlyWarnContext context = mergeMessageArgs.getContext();
		int remainingLength = MESSAGE_CONTENT_LIMIT;//消息字符剩余长度
		int messageHeadLength = 0;//表头字符长度
		for (DynamicObject row : mergeMessageArgs.getCurrentData()) {
			// One map per row, shared by head and end, so a field already resolved for the head is
			// not read again for the end.
			macroMap = new HashMap<>();
			if (isContinueHead || CollectionUtils.isEmpty(headMessages)) {
				if (CollectionUtils.isNotEmpty(messageHeadFields)) {
					for (String headField : messageHeadFields) {
						if (macroMap.containsKey(headField)) {
							continue;
						}
						// Head and end values are wrapped as "(a，b)" by convertToMessageString.
						macroMap.put(headField, convertToMessageString(getRowFieldValue(context, headField, row)));
					}
				}
				//头部信息
				if (StringUtils.isNotBlank(messageContent.getMessageHead())) {
					String headContent = parser.parse(messageContent.getMessageHead(), macroMap::get);
					headMessages.add(headContent);
					// Head length is counted with one "</br>" per line so the table budget leaves
					// room for the joined head.
					messageHeadLength= messageHeadLength + headContent.length() + ROW_TAG_LENGTH;
				}
			}

			//表格列信息
			Map<String, List<String>> rowTableValue = new HashMap<>();
			List<String> messageTableFields = fields.getMessageTableFields();//表格字段
			if (CollectionUtils.isNotEmpty(messageTableFields)) {
				for (String tableField : messageTableFields) {
					if (rowTableValue.containsKey(tableField)) {
						continue;
					}
					// Table cells keep the raw value list, unwrapped.
					rowTableValue.put(tableField, getRowFieldValue(context, tableField, row));
				}
				if (MapUtils.isNotEmpty(rowTableValue)) {
					// The row's primary key is stored under "pkid", only when at least one table
					// field was read.
					rowTableValue.put("pkid", Collections.singletonList(row.getPkValue().toString()));
					tableFieldValue.add(rowTableValue);
				}
			}
			//尾部信息
			if (!isContinueEnd && !CollectionUtils.isEmpty(endMessages)) {
				continue;
			}
			if (CollectionUtils.isNotEmpty(messageEndFields)) {
				for (String endField : messageEndFields) {
					if (macroMap.containsKey(endField)) {
						continue;
					}
					macroMap.put(endField, convertToMessageString(getRowFieldValue(context, endField, row)));
				}
			}
			if (StringUtils.isNotBlank(messageContent.getMessageEnd())) {
				endMessages.add(parser.parse(messageContent.getMessageEnd(), macroMap::get));
			}
		}
		String tableMessage = "";
		List<MessageTableColumn> messageTable = messageContent.getTableColumns();
		// Head characters are subtracted first, so the table builder receives only what is left of
		// the limit.
		remainingLength = remainingLength - messageHeadLength;
		if (CollectionUtils.isNotEmpty(messageTable)) {//如果表格列信息为空则为普通合并模式
			// If the head uses up the whole budget, no table is built.
			if (remainingLength > 0) {
				// The builder gets the column definitions, the per-row cell values, the data
				// source id and the remaining character budget.
				tableMessage = new MessageTableBuilder(messageTable, tableFieldValue, context.getEarlyWarn().getDataSourceId(), remainingLength).build();
			}
		}
		return buildMergeMessage(headMessages, tableMessage, endMessages);
	}

	/**
	 * 构造合并消息内容，检查是否超长度，如果超过消息长度就截取
	 *
	 * @param headMessages 表头内容
	 * @param tableMessage 表格信息
	 * @param messageEnd   表尾内容
	 * @return String 合并消息
	 */
	private String buildMergeMessage(List<String> headMessages, String tableMessage, List<String> messageEnd) {
		StringBuilder message = new StringBuilder();
		String messageHead = "";
		String summaryMessageEnd = "";
		// 判断是否存在表格
		Boolean isContainTable = StringUtils.isNotBlank(tableMessage);
		// With a table, the head and end are HTML paragraphs joined by "</br>"; otherwise they are
		// plain lines joined by the system line separator.
		if (CollectionUtils.isNotEmpty(headMessages)) {
			if (isContainTable) {
				//含表格时用html格式，否则用text格式
				messageHead = "<p>" + String.join("</br>", headMessages) + "</p>";
			} else {
				messageHead = String.join(System.lineSeparator(), headMessages) + System.lineSeparator();
			}
		}
		message.append(messageHead);
		int remainingLength = MESSAGE_CONTENT_LIMIT - messageHead.length();
		// A head alone at or over the limit is cut to the limit and followed by "...".
		if (remainingLength <= 0) {
			return message.substring(0, MESSAGE_CONTENT_LIMIT) + "...";
		}
		message.append(tableMessage);
		remainingLength = MESSAGE_CONTENT_LIMIT - message.length();
		// If head and table fill the limit, the end lines are dropped.
		if (remainingLength <= 0) {
			return message.toString();
		}

		if (CollectionUtils.isNotEmpty(messageEnd)) {
			if (isContainTable) {
				//含表格时用html格式，否则用text格式
				summaryMessageEnd = "<p>" + String.join("</br>", messageEnd) + "</p>";
			} else {
				summaryMessageEnd = String.join(System.lineSeparator(), messageEnd);
			}
		}
		if (remainingLength < summaryMessageEnd.length()) {
			// The end is cut to the space left, e.g. 10 characters left and a 30-character end
			// give its first 10 characters plus "...", so the result can run three characters over
			// the limit.
			summaryMessageEnd = summaryMessageEnd.substring(0, remainingLength) + "...";
		}
		message.append(summaryMessageEnd);
		return message.toString();
	}

	/**
	 * 获取单条数据指定字段的值
	 *
	 * @param context 本次预警上下文信息
	 * @param field   字段名称
	 * @param row     一行的数据对象
	 * @return 数据值
	 */
	private List<String> getRowFieldValue(EarlyWarnContext context, String field, DynamicObject row) {
		List<String> fieldValue = new ArrayList<>(2);
		Object value;
		//预警方案信息
		if (StringUtils.equals(TOTAL_COUNT, field)) {
			value = context.getWarnDataList().size();
			fieldValue.add(StringUtil.toSafeString(value));
		} else if (StringUtils.equals(EARLY_WARN_NAME, field)) {
			value = context.getEarlyWarn().getName().toString();
			fieldValue.add((String) value);
		} else if (StringUtils.equals(EARLY_WARN_NUMBER, field)) {
			value = context.getEarlyWarn().getNumber();
			fieldValue.add((String) value);
		} else if (StringUtils.equals(WARN_SCHEDULE_NAME, field)) {
			value = context.getWarnSchedule().getName().toString();
			fieldValue.add((String) value);
		} else if (StringUtils.equals(WARN_SCHEDULE_NUMBER, field)) {
			value = context.getWarnSchedule().getNumber();
			fieldValue.add((String) value);
		}
		if (CollectionUtils.isNotEmpty(fieldValue)) {
			return fieldValue;
		}
		try {
			// Row fields go through dataProcessing; on NoFieldError the list is still the empty
			// one created above and receives the placeholder.
			fieldValue = this.dataProcessing(null, field, row, null, context);
		} catch (KDBizException e) {
			if ("NoFieldError".equalsIgnoreCase(e.getErrorCode().getCode())) {
				fieldValue.add("{" + field + "}");
			} else {
				throw e;
			}
		}
		return fieldValue;
	}

	/**
	 * 把字段的数据值转化为合并消息中字段格式值
	 *
	 * @param fieldValue 字段的数据值列表
	 * @return (数据值1，数据值2，数据值3)
	 */
	private String convertToMessageString(List<String> fieldValue) {
		// For example ["A","B"] gives "(A，B)", and an empty list gives "()".
		return "(" + String.join("，", fieldValue) + ")";
	}

	/**
	 * 判断消息字段是否是仅包含公共字段
	 *
	 * @param fields 消息字段
	 * @return Boolean数据值，仅包含公共字段（true），否则（false）
	 */
	private boolean isOnlyContainCommonFields(List<String> fields) {
		boolean isOnlyContainCommonFields = true;
		// A null or empty field list counts as only common fields, so the matching head or end is
		// rendered once.
		if (CollectionUtils.isEmpty(fields)) {
			return isOnlyContainCommonFields;
		}

		for (String field : fields) {
			if (!commonFields.contains(field)) {
				isOnlyContainCommonFields = false;
				break;
			}
		}

		return isOnlyContainCommonFields;
	}

	/**
	 * Resolved from the current request's user on first use; later calls on the same instance
	 * return the cached value.
	 */
	private InteTimeZone getTimeZone() {
		if (timeZone == null) {
			// 获得用户的时区
			timeZone = InteTimeZone.getUserTimeZone(RequestContext.getOrCreate().getCurrUserId());
		}
		return timeZone;
	}
}
