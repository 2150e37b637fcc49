package kd.bos.entity.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;

/**
 * Org parameters as rows, one per org and parameter, and the value each org gets under group control: a lock set by
 * a superior wins over everything below it; otherwise an org keeps its own value, or takes its nearest superior's.
 */
public class ParamConvert {
    /** The keys of the fields of a parameter form that hold values (a time range is kept in its start and end fields). */
    public static List<String> getParamItems(String formId) {
        EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Entity), MetaCategory.Entity);
        List<String> items = new ArrayList<>();
        for (Field<?> field : meta.getFields()) {
            if (!(field instanceof TimeRangeField)) {
                items.add(field.getKey());
            }
        }
        return items;
    }

    /**
     * One row per org and item the org holds a value or a lock for; orgParams are maps of values with "orgId" and
     * "lockFields" (item to lock).
     */
    @SuppressWarnings("unchecked")
    public static Map<ParamKey, ParamRow> getParamFormatRows(List<Map<String, Object>> orgParams, List<String> items) {
        Map<ParamKey, ParamRow> rows = new HashMap<>();
        if (orgParams == null) {
            return rows;
        }
        for (Map<String, Object> params : orgParams) {
            // Every map must carry an "orgId". Its text form is parsed as a long.
            long orgId = Long.parseLong(params.get("orgId").toString());
            // A "lockFields" that is missing or not a map counts as no locks.
            Map<String, Object> locks = params.get("lockFields") instanceof Map ? (Map<String, Object>) params.get("lockFields") : new HashMap<>();
            for (String item : items) {
                // A row is made only when the item has a value or a lock entry, so no row is empty
                // on both.
                if (params.get(item) != null || locks.get(item) != null) {
                    ParamKey key = new ParamKey(item, orgId);
                    // The lock is parsed from its text. Only "true", in any case, locks; any other
                    // text gives false.
                    rows.put(key, new ParamRow(key, params.get(item), locks.get(item) == null ? null : Boolean.valueOf(locks.get(item).toString())));
                }
            }
        }
        return rows;
    }

    /**
     * The item's value for the org: the nearest value at or above the topmost org on the way up that locks it; with
     * no lock, the org's own value, else its nearest superior's. Superiors are found through allOrgs ("id",
     * "parentid"). Null when no org on the way holds a value.
     */
    public static ParamCell getParamValue(Map<ParamKey, ParamRow> rows, long orgId, String item, List<Map<String, Object>> allOrgs) {
        List<Long> chain = new ArrayList<>();
        // Walks up from the org to the root, so chain[0] is the org itself; e.g. org 5 under 3
        // under 1 gives [5, 3, 1]. The contains check ends the walk if parentid loops back.
        for (Long id = orgId; id != null && !chain.contains(id); id = parentOf(id, allOrgs)) {
            chain.add(id);
        }
        int lockAt = -1;
        // Scans from the top down and stops at the first lock, so the topmost locking org wins
        // over any lock below it.
        for (int i = chain.size() - 1; i >= 0 && lockAt < 0; i--) {
            ParamRow row = rows.get(new ParamKey(item, chain.get(i)));
            if (row != null && Boolean.TRUE.equals(row.isLock())) {
                lockAt = i;
            }
        }
        // Looks upward from the locking org, or from the org itself when none locks, so values
        // below a lock are ignored. E.g. with chain [5, 3, 1], 3 locking with no value, and values
        // at 5 and 1: 1's value is returned, locked, not own lock, not own value.
        for (int i = Math.max(lockAt, 0); i < chain.size(); i++) {
            ParamRow row = rows.get(new ParamKey(item, chain.get(i)));
            if (row != null && row.getValue() != null) {
                // lock is true when any org on the way locks. ownLock holds when the lock is the
                // org's own or absent. ownValue holds only for i == 0.
                return new ParamCell(new ParamKey(item, orgId), row.getValue(), lockAt >= 0, lockAt <= 0, i == 0);
            }
        }
        return null;
    }

    /**
     * Scans allOrgs linearly per step, so one lookup costs about the chain length times the number
     * of orgs.
     */
    private static Long parentOf(long orgId, List<Map<String, Object>> allOrgs) {
        for (Map<String, Object> org : allOrgs) {
            // An org that is not listed, or listed without parentid, has no parent and ends the
            // chain.
            if (org.get("id") != null && Long.parseLong(org.get("id").toString()) == orgId && org.get("parentid") != null) {
                long parent = Long.parseLong(org.get("parentid").toString());
                // A parentid of 0 marks a root.
                return parent == 0 ? null : parent;
            }
        }
        return null;
    }

    /** Sets the org's lock of the field, adding a row without a value of its own when it has none. */
    public static void updateLock(String field, long orgId, boolean lock, Map<ParamKey, ParamRow> rows) {
        ParamKey key = new ParamKey(field, orgId);
        ParamRow row = rows.get(key);
        if (row == null) {
            // The new row holds no value, so the org keeps taking its value from a superior until
            // one is set.
            rows.put(key, new ParamRow(key, null, lock));
        } else {
            row.setLock(lock);
        }
    }
}
