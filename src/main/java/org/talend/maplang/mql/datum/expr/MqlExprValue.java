/*
 * Adds checks for MQL shapes (record, array, map, missing) and access to the underlying MQL value
 * on top of a plain expression value.
 */
package org.talend.maplang.mql.datum.expr;

import org.talend.maplang.el.interpreter.api.ExprValue;

public interface MqlExprValue extends ExprValue {

  boolean isMqlValue();

  Object getMqlValue();

  boolean isRecord();

  boolean isArray();

  boolean isMap();

  boolean isMissing();

  /**
   * Accepts any ExprValue. A non-MQL value, or null, counts as not missing.
   */
  static boolean isMissing(ExprValue exprValue) {
    return exprValue instanceof MqlExprValue
        && ((MqlExprValue) exprValue).isMissing();
  }

}
