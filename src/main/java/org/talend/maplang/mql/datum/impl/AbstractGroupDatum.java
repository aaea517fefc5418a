/*
 * Base for group datums. It keeps the datum context and hands the lookup and storage of aggregated
 * values, keyed by expression node, to a GroupAggregatedValues instance.
 */
package org.talend.maplang.mql.datum.impl;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.GroupDatum;

public abstract class AbstractGroupDatum implements GroupDatum {

  private DatumContext context;
  private GroupAggregatedValues aggregatedValues;
  
  /**
   * The one-argument form always starts with a freshly created value store.
   */
  protected AbstractGroupDatum(DatumContext context) {
    this(context, new GroupAggregatedValues());
  }

  /**
   * aggregatedValues may be null. In that case hasAggregatedValue returns false,
   * getAggregatedValue returns null, and storeAggregatedValue drops the value.
   */
  protected AbstractGroupDatum(DatumContext context, GroupAggregatedValues aggregatedValues) {
    this.context = context;
    this.aggregatedValues = aggregatedValues;
  }

  public DatumContext getContext() {
    return context;
  }

  @Override
  public boolean hasAggregatedValue(ELNode node) {
    return aggregatedValues != null && aggregatedValues.hasAggregatedValue(node);
  }

  @Override
  public Object getAggregatedValue(ELNode node) {
    return aggregatedValues != null? aggregatedValues.getAggregatedValue(node) : null;
  }

  @Override
  public void storeAggregatedValue(ELNode node, Object value) {
    if (aggregatedValues != null) {
      aggregatedValues.storeAggregatedValue(node, value);
    }
  }

}
