/*
 * Key/value storage that a datum can carry beside its data.
 */
package org.talend.maplang.mql.datum;

public interface StoreDatum extends MqlDatum {

  void storeValue(String key, Object value);
  
  boolean hasStoredValue(String key);
  
  Object getStoredValue(String key);
  
}
