/*
 * Decides how a bill number is checked for uniqueness and builds the query filters for that check,
 * with each step switched by its own system parameter. validateField reads the configured
 * unique-check fields and stores them, with a single or multi mode, in inherited state.
 * buildQFilter reads that state, so it must follow a successful validateField while its parameter
 * is on. In multi mode each configured field becomes one equality filter. The number field takes
 * the candidate number, and every other field takes its value from the data object after
 * conversion by formatValue. When a parameter is off, the parent method handles that step.
 */
package kd.bos.business.plugin;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.coderule.util.CodeRuleSystemParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.InteTimeZone;

/**
 * 单据编号唯一性校验类的扩展实现，增加了对组合编码唯一性校验的支持
 */
public class UniqueBillno extends AbstractUniqueBillno {
    /**
     * 判断唯一性校验字段中是否包含单据编号字段，并确定是单值校验还是组合校验
     *
     * @param fld          单据编号字段
     * @param fields       唯一性校验字段
     * @param codeRuledata 数据包
     * @return 是否找到编码唯一性校验
     */
    @Override
    protected boolean validateField(String fld, List<Map<String, Object>> fields, DynamicObject codeRuledata) {
        // 系统参数关闭时沿用父类逻辑
        if (!CodeRuleSystemParam.getMcParam("unique_billno.validate_field")) {
            // The parent decides here, and the fields and mode of this class are left untouched.
            return super.validateField(fld, fields, codeRuledata);
        } else {
            // 只设置了单据编号一个字段时按单值校验
            if (fields.size() == 1 && fields.get(0).containsValue(fld)) {
                // Example: fields holds one map whose value is billno, and fld is billno, so the
                // mode is SINGULAR.
                this.fields = fields;
                this.uniqueValidateEnum = UniqueValidateEnum.SINGULAR;
                logger.info("[CodeRuleOp]找到编码唯一性校验");
                return true;
            }
            // 多个字段时按组合校验
            if (fields.size() > 1) {
                // This only requires fld to appear as a value in some map. The other fields must
                // all resolve to properties of the data object.
                Optional<Map<String, Object>> field = fields.stream().filter(x -> x.containsValue(fld)).findFirst();
                if (field.isPresent() && validateFieldInProperties(fields, codeRuledata)) {
                    this.fields = fields;
                    this.uniqueValidateEnum = UniqueValidateEnum.MULTI;
                    logger.info("[CodeRuleOp]找到编码唯一性校验");
                    return true;
                }
            }
        }
        // Returns false with no state change for an empty list, a single field other than the
        // number field, or an unresolvable field.
        return false;
    }

    /**
     * 判断所选set字段是否存在
     *
     * @param sets 所选字段
     * @param obj  数据包
     * @return 是否全存在
     */
    private boolean validateFieldInProperties(List<Map<String, Object>> sets, DynamicObject obj) {
        for (Map<String, Object> set : sets) {
            // Each map must be non-empty and its first entry's value must be a String, otherwise
            // this throws. Example: org.number is cut to org before the lookup.
            String fld = (String) set.entrySet().iterator().next().getValue();
            if (fld.contains(".")) {
                fld = fld.substring(0, fld.indexOf('.'));
            }
            // The property is looked up on the data object's entity type, and one missing property
            // rejects the whole set.
            IDataEntityProperty prop = obj.getDataEntityType().getProperties().get(fld);
            if (prop == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 重写过滤器构建方法
     *
     * @param fld           单据编号字段
     * @param modifyNumbers 待校验的编号
     * @param data          数据包
     * @return 查重过滤条件
     */
    @Override
    public QFilter[] buildQFilter(String fld, String modifyNumbers, DynamicObject data) {
        // 系统参数关闭时沿用父类逻辑
        if (!CodeRuleSystemParam.getMcParam("unique_billno.build_qfilter")) {
            return super.buildQFilter(fld, modifyNumbers, data);
        } else {
            // Null means no validateField call succeeded while its parameter was on, so there is
            // nothing to build filters from.
            if (fields == null) {
                throw new KDException(new ErrorCode("UniqueBillno", ResManager.loadKDString("设计器唯一校验没有匹配到编号字段, 请检查代码", "UniqueBillno_0", "bos-coderule")));
            }
            // Only SINGULAR filters on the number field alone. Any other mode goes to the
            // multi-field path.
            if (this.uniqueValidateEnum == UniqueValidateEnum.SINGULAR) {
                // 默认单值做校验
                return new QFilter[]{new QFilter(fld, "=", modifyNumbers)};
            }
            //组合编号校验
            return buildQFilterForMulti(fld, modifyNumbers, data);
        }
    }

    /**
     * 组合字段校验，按各字段的值构建过滤条件
     *
     * @param fld           单据编号字段
     * @param modifyNumbers 待校验的编号
     * @param data          数据包
     * @return 查重过滤条件
     */
    private QFilter[] buildQFilterForMulti(String fld, String modifyNumbers, DynamicObject data) {
        // 过滤器数量等于设置字段数量
        int len = fields.size();
        // One filter per configured field, in list order. index tracks the next free slot.
        QFilter[] qFilters = new QFilter[len];
        int index = 0;
        for (Map<String, Object> set : fields) {
            // 依次获取所选字段的值
            String fieldName = (String) set.entrySet().iterator().next().getValue();
            // The dot suffix is removed first, so the comparison with fld below uses the bare
            // field name.
            if (fieldName.contains(".")) {
                fieldName = fieldName.substring(0, fieldName.indexOf('.'));
            }
            // The stored value is read for every field and then replaced by the candidate number
            // for the number field.
            Object fldVal = data.get(fieldName);
            // 判断当前字段是不是设置的单据编号字段
            if (fieldName.equals(fld)) {
                // 单据编号字段使用待校验的编号
                fldVal = modifyNumbers;
            }
            // If the field is missing, prop is null. No instanceof test matches null, so
            // formatValue keeps the raw value.
            IDataEntityProperty prop = data.getDataEntityType().getProperties().get(fieldName);
            // Only the filter value values[0] is used here. The display text values[1] is
            // discarded.
            Object[] values = formatValue(prop, fldVal);
            // 设置过滤参数
            qFilters[index] = new QFilter(fieldName, "=", values[0]);
            index++;
        }
        // Example: fields billno and org.name, candidate A001, and a data object whose org is
        // loaded. The result is billno = A001 and org = the org primary key.
        return qFilters;
    }

    /**
     * 格式化获得值
     *
     * @param prop IDataEntityProperty
     * @param value Object
     * @return Object[]
     */
    private Object[] formatValue(IDataEntityProperty prop, Object value) {
        // values[0] is the value to filter on. values[1] is readable text for display.
        Object[] values = new Object[2];
        // 默认值，为普通文本或不匹配类型
        values[0] = value;
        // Plain text or an unmatched type keeps its value as is, and null shows the localized
        // empty-value label.
        values[1] = value == null ? ResManager.loadKDString("空值", "UniqueBillno_1", "bos-mservice-operation") : String.valueOf(value);
        if (prop instanceof MuliLangTextProp) {
            // Multilingual text is compared as a plain string, and null becomes an empty string.
            values[0] = value == null ? "" : value.toString();
            values[1] = value == null ? ResManager.loadKDString("空值", "UniqueBillno_1", "bos-mservice-operation") : value.toString();
        }
        // 判断是否为基础资料字段
        if (prop instanceof BasedataProp) {
            BasedataProp bdProp = (BasedataProp) prop;
            // 如果传入的对象为空
            if (value == null) {
                // A null reference is filtered as 0L when the reference id is a long, and as an
                // empty string otherwise.
                if (bdProp.getRefIdProp() instanceof LongProp) {
                    values[0] = 0L;
                } else {
                    values[0] = "";
                }
                values[1] = ResManager.loadKDString("空值", "UniqueBillno_1", "bos-mservice-operation");
            }
            // 如果传入值不为空，则赋值显示名称
            else if (value instanceof DynamicObject) {
                DynamicObject basedataObj = (DynamicObject) value;
                // The filter uses the referenced object's primary key, while the display text
                // comes from the property.
                values[0] = basedataObj.getPkValue();
                values[1] = bdProp.getDisplayValue(value);
            }
        }
        // 下拉字段，获取显示值
        else if (prop instanceof ComboProp) {
            ComboProp comboProp = (ComboProp) prop;
            // The display text is the combo item for the stored name, so the value must be a
            // String.
            values[1] = comboProp.getItemByName((String) value);
        }
        // 数值类型都格式化为数字格式
        else if (prop instanceof IntegerProp) {
            // Pattern 0 prints whole numbers without grouping, for example 1234 becomes 1234.
            DecimalFormat decimalFormat = new DecimalFormat("0");
            values[1] = decimalFormat.format(value);
        } else if (prop instanceof DecimalProp) {
            StringBuilder sb = new StringBuilder();
            // 获取精度格式化
            sb.append(",###.");
            // One zero per scale digit. Scale 2 gives the pattern ,###.00, which formats 1234.5 as
            // 1,234.50.
            for (int i = 1; i <= ((DecimalProp) prop).getScale(); i++) {
                sb.append('0');
            }
            DecimalFormat decimalFormat = new DecimalFormat(sb.toString());
            values[1] = decimalFormat.format(value);
        }
        // 时间按照时区统一处理
        else if (prop instanceof DateProp) {
            if (value != null) {
                // Formats the date part only, using the property's time zone. A null value keeps
                // the empty-value label from the default step.
                InteTimeZone serverTimeZone = ((DateTimeProp) prop).getTimeZone(0L);
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                values[1] = serverTimeZone.format((Date) value, df);
            }
        } else if (prop instanceof DateTimeProp) {
            // Same as the date branch, but the date is formatted with time down to seconds.
            if (value != null) {
                InteTimeZone serverTimeZone = ((DateTimeProp) prop).getTimeZone(0L);
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                values[1] = serverTimeZone.format((Date) value, df);
            }
        } else if (prop instanceof BooleanProp) {
            // value must be a non-null Boolean here, or the unboxing throws.
            values[1] = ((Boolean) value).booleanValue() ? ResManager.loadKDString("是", "UniqueBillno_2", "bos-mservice-operation") : ResManager.loadKDString("否", "UniqueBillno_3", "bos-mservice-operation");
        } else if (prop instanceof TextProp && StringUtils.isBlank(value)) {
            // Blank text keeps its raw filter value, and its display becomes the empty-value
            // label.
            value = "";
            values[1] = StringUtils.isBlank(value) ? ResManager.loadKDString("空值", "UniqueBillno_1", "bos-mservice-operation") : value;
        }
        // The array always has two elements, and values[1] is only null when a formatter returns
        // null.
        return values;
    }
}
