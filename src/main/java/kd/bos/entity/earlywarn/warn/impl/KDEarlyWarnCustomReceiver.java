package kd.bos.entity.earlywarn.warn.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.events.CustomReceiversArgs;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnCustomReceiver;

/**
 * The custom receiver used when an early-warn object has none selected: it adds no one.
 */
public class KDEarlyWarnCustomReceiver implements IEarlyWarnCustomReceiver {
    @Override
    public Collection<Long> getReceiverIds(EarlyWarnContext context, DynamicObject[] data) {
        // Returns a new empty list each call, so a caller may add to it without touching any other
        // call's result.
        return new ArrayList<>();
    }

    @Override
    public Set<Long> getGroupMessageReceivers(CustomReceiversArgs args) {
        // Likewise a new empty set: no group message receivers are added.
        return new HashSet<>();
    }
}
