package org.talend.maplang.mql.datum.impl;

import java.util.IdentityHashMap;
import java.util.Map;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * Aggregated values of a group, one per aggregator node. Nodes are told apart by identity, so two
 * equal-looking aggregators in a query keep their own values.
 */
public class GroupAggregatedValues {

    private Map<ELNode, Object> values = new IdentityHashMap<>();

    public boolean hasAggregatedValue(ELNode node) {
        return values.containsKey(node);
    }

    public Object getAggregatedValue(ELNode node) {
        return values.get(node);
    }

    public void storeAggregatedValue(ELNode node, Object value) {
        values.put(node, value);
    }
}
