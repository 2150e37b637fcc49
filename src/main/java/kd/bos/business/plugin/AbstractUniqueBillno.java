package kd.bos.business.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * 单据编号唯一性校验: the platform's save asks validateField whether the designer's unique check covers the bill
 * number, then takes the filters of buildQFilter to look for another bill with the number.
 */
public abstract class AbstractUniqueBillno {
    /**
     * The logger is named after the runtime subclass, not after this class.
     */
    protected final Log logger = LogFactory.getLog(getClass());
    protected List<Map<String, Object>> fields;
    protected UniqueValidateEnum uniqueValidateEnum;

    /** The default: the bill number is checked on its own when it is one of the configured fields. */
    protected boolean validateField(String fld, List<Map<String, Object>> fields, DynamicObject data) {
        // The first map that holds fld among its values wins. An empty list returns false and
        // leaves fields and uniqueValidateEnum unchanged.
        for (Map<String, Object> field : fields) {
            if (field.containsValue(fld)) {
                this.fields = fields;
                this.uniqueValidateEnum = UniqueValidateEnum.SINGULAR;
                return true;
            }
        }
        return false;
    }

    /** The default: another bill with the same number. */
    public QFilter[] buildQFilter(String fld, String number, DynamicObject data) {
        // Any other bill whose fld equals number counts as a duplicate. data is not used.
        return new QFilter[] {new QFilter(fld, "=", number)};
    }
}
