package kd.bos.coderule.adaptor;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.util.CodeRuleInfoBuilder;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 编码规则发号器: issues the serials of a rule and sort item. The plain issuer counts in the rule's max-serial row
 * (bos_coderule_maxserial); the high-reliability one counts in bos_signer_segment under the key
 * "bas/coderule/" + rule id + sort item.
 */
public class CodeRuleSigner {
    /**
     * The key is this prefix joined directly to the rule id and then the sort item, with no
     * separator. clean and counter build the same key, so all three must change together.
     */
    private static final String SEGMENT_PREFIX = "bas/coderule/";
    private static final String ENTITY_SEGMENT = "bos_signer_segment";
    private static final String ENTITY_MAXSERIAL = "bos_coderule_maxserial";
    /**
     * This is fixed at construction. The factory sets it from the rule's stored mode, so an issuer
     * made before growup still counts in the max-serial row.
     */
    private final boolean fast;

    CodeRuleSigner(boolean fast) {
        this.fast = fast;
    }

    /** Whether the counters are the max-serial rows themselves, so that there is nothing of the issuer's to clean. */
    public boolean isUseDB() {
        return !fast;
    }

    /**
     * The next serial: the initial value of the segment first, then the last one plus the step. With peek the serial
     * is only looked at; otherwise it is used up.
     */
    public long signerNumber(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo seqEntry, String sortItem, boolean peek) {
        DynamicObject counter = counter(codeRuleInfo.getId(), sortItem);
        // A missing counter counts as 0, so the first serial is the initial value. Segment rows
        // keep the count in "value" and max-serial rows keep it in "maxserial".
        long current = counter == null ? 0 : counter.getLong(fast ? "value" : "maxserial");
        long initial = seqEntry.getInitial() > 0 ? seqEntry.getInitial() : 1;
        // Initial and step of 0 or less fall back to 1. For example, with initial 5 and step 2,
        // counter 0 gives 5 and counter 5 gives 7. With initial 100 and counter 7, the counter
        // jumps to 100.
        long next = current < initial ? initial : current + (seqEntry.getStep() > 0 ? seqEntry.getStep() : 1);
        if (!peek) {
            // With peek nothing is saved, so repeated peeks return the same serial.
            write(codeRuleInfo.getId(), sortItem, counter, next);
        }
        return next;
    }

    /** Drops the issuer's counter of the rule and sort item. */
    public void clean(String codeRuleId, String sortItemValue) {
        if (fast) {
            // Only the high-reliability issuer has rows of its own. Max-serial rows are the
            // caller's to delete.
            DeleteServiceHelper.delete(ENTITY_SEGMENT, new QFilter("key", "=", SEGMENT_PREFIX + codeRuleId + sortItemValue).toArray());
        }
    }

    /** Moves the rule's max serials to the high-reliability issuer and marks the rule as high-reliability. */
    public void growup(String codeRuleId) {
        for (DynamicObject maxSerial : BusinessDataServiceHelper.load(ENTITY_MAXSERIAL, "sortitemvalue, maxserial",
                new QFilter("coderuleid", "=", codeRuleId).toArray())) {
            String sortItem = maxSerial.getString("sortitemvalue");
            DynamicObject counter = counter(codeRuleId, sortItem);
            // This only raises a counter and never lowers it, so serials the high-reliability
            // issuer has already given out are not issued again.
            if (counter == null || counter.getLong("value") < maxSerial.getLong("maxserial")) {
                write(codeRuleId, sortItem, counter, maxSerial.getLong("maxserial"));
            }
        }
        // The mode flag is set only after every counter is copied. The cache is cleared so the
        // next read sees the new mode.
        DB.update(DBRoute.basedata, "update t_cr_coderule set fisfast = '1' where fid = ?", new Object[] {codeRuleId});
        CodeRuleUtils.clearCache(new String[] {codeRuleId});
    }

    private DynamicObject counter(String codeRuleId, String sortItem) {
        QFilter filter = fast ? new QFilter("key", "=", SEGMENT_PREFIX + codeRuleId + sortItem)
                : new QFilter("coderuleid", "=", codeRuleId).and("sortitemvalue", "=", sortItem);
        DynamicObject[] rows = BusinessDataServiceHelper.load(fast ? ENTITY_SEGMENT : ENTITY_MAXSERIAL, "", filter.toArray());
        // When several rows match, only the first is used.
        return rows.length == 0 ? null : rows[0];
    }

    private void write(String codeRuleId, String sortItem, DynamicObject counter, long value) {
        if (counter == null && !fast) {
            // The new row starts at 0 and takes the value just below.
            counter = CodeRuleInfoBuilder.buildCodeRuleMaxSerial(codeRuleId, sortItem, 0);
        } else if (counter == null) {
            counter = BusinessDataServiceHelper.newDynamicObject(ENTITY_SEGMENT);
            counter.set("key", SEGMENT_PREFIX + codeRuleId + sortItem);
        }
        counter.set(fast ? "value" : "maxserial", value);
        SaveServiceHelper.save(new DynamicObject[] {counter});
    }
}
