/*
 * Base for datums that wrap another MqlDatum. Schema, alias, parent, value, path, shape and item
 * access pass straight through to the wrapped datum, while the context comes from this wrapper's
 * constructor. Stored values go to the wrapped datum when it implements StoreDatum; otherwise they
 * fall back to the superclass store.
 */
package org.talend.maplang.mql.datum.impl;

import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.StoreDatum;
import org.talend.maplang.mql.schema.MqlSchema;

public abstract class AbstractMqlDatumWrapper extends AbstractMqlDatum {

  /**
   * Every forwarding method dereferences this field, so it must be non-null before any of them is
   * called.
   */
  private MqlDatum datum;
  
  protected AbstractMqlDatumWrapper(DatumContext context, MqlDatum datum) {
    super(context);
    this.datum = datum;
  }

  protected MqlDatum getWrappedDatum() {
    return datum;
  }

  @Override
  public boolean hasMqlSchema() {
    return datum.hasMqlSchema();
  }

  @Override
  public MqlSchema getMqlSchema() {
    return datum.getMqlSchema();
  }

  @Override
  public boolean hasAlias() {
    return datum.hasAlias();
  }

  @Override
  public String getAlias() {
    return datum.getAlias();
  }

  @Override
  public boolean hasParent() {
    return datum.hasParent();
  }

  @Override
  public MqlDatum getParent() {
    return datum.getParent();
  }

  @Override
  public Object getValue() {
    return datum.getValue();
  }
  
  @Override
  public boolean hasFullPath() {
    return datum.hasFullPath();
  }

  @Override
  public String getFullPath() {
    return datum.getFullPath();
  }

  @Override
  public boolean isRecord() {
    return datum.isRecord();
  }

  @Override
  public boolean isArray() {
    return datum.isArray();
  }

  @Override
  public boolean isEmpty() {
    return datum.isEmpty();
  }

  @Override
  public Object getItem(int index) {
    // An out-of-range index gives MissingDatum.VALUE instead of an exception, so a lookup past the
    // end reads as a missing value. Other exceptions still propagate.
    try {
      return datum.getItem(index);
    } catch (IndexOutOfBoundsException e) {
      return MissingDatum.VALUE;
    }
  }
  
  @Override
  public void storeValue(String key, Object value) {
    // When the wrapped datum can store values, writes go only there and the superclass store is
    // left untouched.
    if (datum instanceof StoreDatum) {
      ((StoreDatum) datum).storeValue(key, value);
    } else {
      super.storeValue(key, value);
    }
  }

  @Override
  public boolean hasStoredValue(String key) {
    // A key counts as present if either the wrapped store or the superclass store holds it.
    if (datum instanceof StoreDatum && ((StoreDatum) datum).hasStoredValue(key)) {
      return true;
    }
    return super.hasStoredValue(key);
  }

  @Override
  public Object getStoredValue(String key) {
    // The wrapped store wins when it has the key; otherwise the superclass answers.
    if (datum instanceof StoreDatum && ((StoreDatum) datum).hasStoredValue(key)) {
      return ((StoreDatum) datum).getStoredValue(key);
    }
    return super.getStoredValue(key);
  }
  
}
