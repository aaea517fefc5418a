/*
 * Mutable holder for a stream's schema and full path. Both are optional: the has methods report
 * whether each one is non-null, and callers should check them before using the getters.
 */
package org.talend.maplang.mql.datum;

import org.talend.maplang.mql.schema.MqlSchema;

public class StreamInfo {

  private MqlSchema mqlSchema;
  private String fullPath;

  public boolean hasMqlSchema() {
    return mqlSchema != null;
  }

  public MqlSchema getMqlSchema() {
    return mqlSchema;
  }

  public void setMqlSchema(MqlSchema mqlSchema) {
    this.mqlSchema = mqlSchema;
  }
  
  public boolean hasFullPath() {
    return fullPath != null;
  }

  public String getFullPath() {
    return fullPath;
  }

  public void setFullPath(String fullPath) {
    this.fullPath = fullPath;
  }
  
}
