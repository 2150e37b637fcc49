/*
 * Finds the gaps in a code rule's serial numbers and records them. checkCodeRuleIntermitNo loads
 * the rule and its serial segment, then gets the serials held by bill numbers from
 * readBillSerials, grouped by sort item. It compares those serials with the max-serial rows and
 * the gaps already recorded. readBillSerials recognises the numbers with the regex that
 * numberPattern builds from the rule's segments, which has a named group per sort item and one for
 * the serial. Sort item keys from bills, from max-serial rows and from gap rows all pass through
 * normalize, so the three sources meet on the same key.
 */
package kd.bos.coderule.util.intermitno;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 断号检测: finds the serials a rule has issued that no bill of its business object holds, and records them as gaps.
 */
public class IntermitNoDetectUtil {
    private static final String ENTITY_CODERULE = "bos_coderule";
    private static final String ENTITY_INTERMITNO = "bos_coderule_intermitno";
    private static final String ENTITY_MAXSERIAL = "bos_coderule_maxserial";
    /**
     * This is both the separator between sort item values in a key and, through normalize, the key
     * of a blank sort item.
     */
    private static final String SPLIT = "_split_";
    /**
     * The name of the serial's group in the number pattern; sort items use the groups s0, s1 and
     * so on.
     */
    private static final String SERIAL_GROUP = "serial";

    /**
     * For each sort item, every serial from the segment's initial value up to the rule's max serial (or, with no
     * max-serial row, the highest serial a bill holds) in steps of the segment's step is a gap when no bill number
     * holds it. A gap not yet in bos_coderule_intermitno is saved there.
     */
    public static IntermitNoDetectDTO checkCodeRuleIntermitNo(Object codeRuleId) {
        String ruleId = String.valueOf(codeRuleId);
        // Only id and bizobjectid are loaded; a missing rule and a rule with no business object
        // both end in the same error.
        DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(ruleId, ENTITY_CODERULE, "id, bizobjectid");
        DynamicObject bizObject = codeRule == null ? null : codeRule.getDynamicObject("bizobjectid");
        if (bizObject == null) {
            throw error(ResManager.loadKDString("编码规则%s不存在或未指定业务对象。", "IntermitNoDetectUtil_0", "bos-coderule", ruleId));
        }
        CodeRuleInfo codeRuleInfo = CodeRuleCache.reloadCodeRuleById(ruleId);
        CodeRuleEntryInfo seqEntry = null;
        // The loop has no break, so if the rule has more than one serial segment, the last one is
        // used.
        for (CodeRuleEntryInfo entry : codeRuleInfo.getRuleEntry()) {
            if (CodeRuleEntryTypeEnum.TYPE_SEQ == CodeRuleEntryTypeEnum.getEnums(entry.getAttributeType())) {
                seqEntry = entry;
            }
        }
        if (seqEntry == null) {
            throw error(ResManager.loadKDString("编码规则%s没有流水号段。", "IntermitNoDetectUtil_1", "bos-coderule", ruleId));
        }
        Map<String, Set<Long>> usedSerials = readBillSerials(codeRuleInfo, String.valueOf(bizObject.getPkValue()));
        QFilter[] ofRule = new QFilter("coderuleid", "=", ruleId).toArray();
        Map<String, Long> maxSerials = new HashMap<>();
        for (DynamicObject maxSerial : BusinessDataServiceHelper.load(ENTITY_MAXSERIAL, "sortitemvalue, maxserial", ofRule)) {
            // When several rows share one sort item, the highest serial is kept.
            maxSerials.merge(normalize(maxSerial.getString("sortitemvalue")), maxSerial.getLong("maxserial"), Math::max);
        }
        Map<String, String> recorded = new HashMap<>();
        for (DynamicObject gap : BusinessDataServiceHelper.load(ENTITY_INTERMITNO, "id, sortitemvalue, serial", ofRule)) {
            // Keys have the form "sortItem#serial"; if two rows share a key, the later row's id is
            // kept.
            recorded.put(normalize(gap.getString("sortitemvalue")) + "#" + gap.getLong("serial"), String.valueOf(gap.getPkValue()));
        }

        // A non-positive initial value or step falls back to 1, so the loop below always advances.
        long initial = seqEntry.getInitial() > 0 ? seqEntry.getInitial() : 1;
        long step = seqEntry.getStep() > 0 ? seqEntry.getStep() : 1;
        List<String> allIds = new ArrayList<>();
        List<DynamicObject> lostGaps = new ArrayList<>();
        // The set holds sort items seen in bills or in max-serial rows, so a sort item known to
        // only one of the two is still checked.
        Set<String> sortItems = new LinkedHashSet<>(usedSerials.keySet());
        sortItems.addAll(maxSerials.keySet());
        for (String sortItem : sortItems) {
            Set<Long> used = usedSerials.getOrDefault(sortItem, new HashSet<>());
            // Example: with initial 1, step 1, max serial 5 and bills holding 1, 2 and 4, the
            // serials 3 and 5 are gaps. With no max-serial row, the top is the highest bill
            // serial, so missing serials above it are not counted as gaps.
            long top = maxSerials.containsKey(sortItem) ? maxSerials.get(sortItem)
                    : used.stream().mapToLong(Long::longValue).max().orElse(0);
            // Serials that fall between steps, and bill serials below the initial value, are never
            // looked at.
            for (long serial = initial; serial <= top; serial += step) {
                if (used.contains(serial)) {
                    continue;
                }
                // A gap that is already recorded only adds its id; its row is not written again.
                String id = recorded.get(sortItem + "#" + serial);
                if (id != null) {
                    allIds.add(id);
                } else {
                    DynamicObject gap = BusinessDataServiceHelper.newDynamicObject(ENTITY_INTERMITNO);
                    gap.set("coderuleid", ruleId);
                    gap.set("sortitemvalue", sortItem);
                    gap.set("serial", serial);
                    lostGaps.add(gap);
                }
            }
        }
        List<String> lostIds = new ArrayList<>();
        if (!lostGaps.isEmpty()) {
            // All new gaps are saved in one call, and their ids are read only after the save.
            SaveServiceHelper.save(lostGaps.toArray(new DynamicObject[0]));
            for (DynamicObject gap : lostGaps) {
                lostIds.add(String.valueOf(gap.getPkValue()));
            }
        }
        // allIds lists the recorded gaps first, then the new ones, so lostIds is always a subset
        // of allIds.
        allIds.addAll(lostIds);
        return new IntermitNoDetectDTO(allIds, lostIds);
    }

    /** The serials the business object's numbers hold, by sort item; numbers the rule did not make are passed over. */
    private static Map<String, Set<Long>> readBillSerials(CodeRuleInfo codeRuleInfo, String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // Entities that have a billno property use it; all others use number.
        String numberField = type.getProperties().containsKey("billno") ? "billno" : "number";
        Pattern pattern = numberPattern(codeRuleInfo);
        Map<String, Set<Long>> serials = new HashMap<>();
        // Every row of the entity is loaded, because no filter is given, but only the number field
        // is read.
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityNumber, numberField, null)) {
            String number = bill.getString(numberField);
            Matcher matcher = pattern.matcher(number == null ? "" : number);
            // matches requires the whole number to fit the pattern, so numbers of any other shape
            // drop out.
            if (matcher.matches()) {
                List<String> sortValues = new ArrayList<>();
                // The sort groups are counted by looking for s0, s1 and so on in the regex text
                // until one is missing. The values are joined in segment order, so "NJ" and "02"
                // give "NJ_split_02"; with no sort items the key is "", which normalize turns into
                // "_split_".
                for (int i = 0; pattern.pattern().contains("(?<s" + i + ">"); i++) {
                    sortValues.add(matcher.group("s" + i));
                }
                serials.computeIfAbsent(normalize(String.join(SPLIT, sortValues)), k -> new HashSet<>())
                        .add(Long.parseLong(matcher.group(SERIAL_GROUP)));
            }
        }
        return serials;
    }

    /** The numbers a rule makes: constants as they are, the serial as digits, any other segment as its length. */
    private static Pattern numberPattern(CodeRuleInfo codeRuleInfo) {
        // Example: a constant "PO", a sort item of length 2 with split sign "-", and a serial of
        // length 4 give \QPO\E(?<s0>.{2})\Q-\E(?<serial>\d{1,4}). The number "PONJ-0007" then
        // yields s0 "NJ" and serial 7.
        StringBuilder regex = new StringBuilder();
        int sortItems = 0;
        for (CodeRuleEntryInfo entry : codeRuleInfo.getRuleEntry()) {
            CodeRuleEntryTypeEnum type = CodeRuleEntryTypeEnum.getEnums(entry.getAttributeType());
            String part;
            if (type == CodeRuleEntryTypeEnum.TYPE_CONST) {
                // Pattern.quote makes any regex characters in a constant match literally; a null
                // constant adds nothing to the pattern.
                part = Pattern.quote(entry.getValueAtribute() == null ? "" : entry.getValueAtribute());
            } else if (type == CodeRuleEntryTypeEnum.TYPE_SEQ) {
                // The serial accepts from 1 up to length digits, so unpadded serials match too;
                // with no length set, any run of digits matches.
                part = "(?<" + SERIAL_GROUP + ">" + (entry.getLength() > 0 ? "\\d{1," + entry.getLength() + "}" : "\\d+") + ")";
            } else {
                // Other segments match exactly their length in any characters. With no length set
                // they match lazily, which leaves the split between neighbouring segments to the
                // regex engine.
                part = entry.getLength() > 0 ? ".{" + entry.getLength() + "}" : ".*?";
            }
            // Only sort items that are not the serial get s groups, numbered in segment order,
            // which is the order the count loop in readBillSerials expects.
            if (entry.isSortItem() && type != CodeRuleEntryTypeEnum.TYPE_SEQ) {
                part = "(?<s" + sortItems++ + ">" + part + ")";
            }
            regex.append(part);
            // The split sign is appended after its segment only when the segment is flagged and
            // the sign is non-empty.
            if (entry.isSplitSign() && entry.getSplitSign() != null && !entry.getSplitSign().isEmpty()) {
                regex.append(Pattern.quote(entry.getSplitSign()));
            }
        }
        return Pattern.compile(regex.toString());
    }

    /** A blank sort item is kept as the placeholder "_split_". */
    private static String normalize(String sortItem) {
        // A value of only whitespace also counts as blank.
        return sortItem == null || sortItem.trim().isEmpty() ? SPLIT : sortItem;
    }

    /**
     * Every failure of the check comes out as a KDException with the code CodeRuleIntermitNoError
     * and the localized message.
     */
    private static KDException error(String message) {
        return new KDException(new ErrorCode("CodeRuleIntermitNoError", message));
    }
}
