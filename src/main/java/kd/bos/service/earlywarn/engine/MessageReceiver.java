package kd.bos.service.earlywarn.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The receivers of the messages of one run: the common ones every message goes to (users, phones, mail
 * addresses), those of each row and those of each group of rows.
 */
public class MessageReceiver {
    private static final String PHONES = "phones";
    private static final String EMAILS = "emails";
    /**
     * Linked sets keep the order receivers were added in and drop duplicates.
     */
    private final Set<Long> common = new LinkedHashSet<>();
    private final Set<String> commonPhones = new LinkedHashSet<>();
    private final Set<String> commonEmails = new LinkedHashSet<>();
    /**
     * Rows and groups are keyed by identity, so reads must pass the same instance that was added;
     * an equal copy finds nothing.
     */
    private final Map<DynamicObject, Set<Long>> rows = new IdentityHashMap<>();
    private final Map<DynamicObject, Set<String>> rowPhones = new IdentityHashMap<>();
    private final Map<DynamicObject, Set<String>> rowEmails = new IdentityHashMap<>();
    private final Map<DynamicObjectCollection, Set<Long>> groups = new IdentityHashMap<>();

    public void addCommonReceiver(Long userId) {
        common.add(userId);
    }

    public void addCommonReceivers(Collection<Long> userIds) {
        common.addAll(userIds);
    }

    public void addCommonPhones(String phone) {
        commonPhones.add(phone);
    }

    public void addCommonEmails(String email) {
        commonEmails.add(email);
    }

    /** Adds receivers of the message about a row; none (null) adds none. */
    public void addReceiverToGroup(DynamicObject row, Collection<Long> userIds) {
        // The row's entry is created even for null ids, and an added id stays for every later
        // message about that row.
        Set<Long> set = rows.computeIfAbsent(row, r -> new LinkedHashSet<>());
        if (userIds != null) {
            set.addAll(userIds);
        }
    }

    public void addEmailsGroup(DynamicObject row, Set<String> emails) {
        // emails must not be null, since addAll(null) throws; addPhonesGroup has the same rule.
        rowEmails.computeIfAbsent(row, r -> new LinkedHashSet<>()).addAll(emails);
    }

    public void addPhonesGroup(DynamicObject row, Set<String> phones) {
        rowPhones.computeIfAbsent(row, r -> new LinkedHashSet<>()).addAll(phones);
    }

    /** Adds receivers of the merged message of a group of rows. */
    public void addGroupFieldReceivers(DynamicObjectCollection group, Set<Long> userIds) {
        groups.computeIfAbsent(group, g -> new LinkedHashSet<>()).addAll(userIds);
    }

    /** The users the message about a row goes to: the common ones and the row's. */
    public Set<Long> getReceiversByGroup(DynamicObject row) {
        Set<Long> receivers = new LinkedHashSet<>(common);
        // getOrDefault does not add an entry for a row it has not seen.
        receivers.addAll(rows.getOrDefault(row, new LinkedHashSet<>()));
        return receivers;
    }

    /** The phones and mail addresses the message about a row goes to. */
    public Map<String, List<String>> getCustomReceiversByGroup(DynamicObject row) {
        // One row is wrapped in a list so the group logic can be reused.
        List<DynamicObject> one = new ArrayList<>();
        one.add(row);
        return external(one);
    }

    /** The users the merged message of a group goes to: the common ones, the group's and its rows'. */
    public Set<Long> getGroupFieldReceiversByValue(DynamicObjectCollection group) {
        Set<Long> receivers = new LinkedHashSet<>(common);
        receivers.addAll(groups.getOrDefault(group, new LinkedHashSet<>()));
        // The rows' own receivers are added too, so the merged message reaches everyone that the
        // single-row messages would.
        for (DynamicObject row : group) {
            receivers.addAll(rows.getOrDefault(row, new LinkedHashSet<>()));
        }
        return receivers;
    }

    /** The phones and mail addresses the merged message of a group goes to. */
    public Map<String, List<String>> getCustomReceivers(DynamicObjectCollection group) {
        return external(group);
    }

    private Map<String, List<String>> external(List<DynamicObject> group) {
        Set<String> phones = new LinkedHashSet<>(commonPhones);
        Set<String> emails = new LinkedHashSet<>(commonEmails);
        for (DynamicObject row : group) {
            phones.addAll(rowPhones.getOrDefault(row, new LinkedHashSet<>()));
            emails.addAll(rowEmails.getOrDefault(row, new LinkedHashSet<>()));
        }
        // A key is present only when it has addresses; with none at all, the map is empty and not
        // null.
        Map<String, List<String>> receivers = new HashMap<>(2);
        if (!phones.isEmpty()) {
            receivers.put(PHONES, new ArrayList<>(phones));
        }
        if (!emails.isEmpty()) {
            receivers.put(EMAILS, new ArrayList<>(emails));
        }
        return receivers;
    }
}
