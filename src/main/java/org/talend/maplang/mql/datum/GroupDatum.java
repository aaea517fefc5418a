/*
 * A datum for a group or a group item, giving the grouped stream and a store of aggregated values
 * keyed by the aggregator's node.
 */
package org.talend.maplang.mql.datum;

import org.talend.maplang.el.parser.model.ELNode;

public interface GroupDatum extends MqlDatum {

    public boolean isGroup();

    public boolean isGroupItem();

    public MqlStreamDatum groupStream();

    public boolean hasAggregatedValue(ELNode aggregatorId);

    public Object getAggregatedValue(ELNode aggregatorId);

    public void storeAggregatedValue(ELNode aggregatorId, Object value);
}
