/*
 * Builds MQL expression values, either from an object with a datum adapter or as the missing
 * marker.
 */
package org.talend.maplang.mql.datum.expr;

import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.mql.datum.DatumAdapter;

public interface MqlExprValueFactory extends ExprValueFactory {

  MqlExprValue create(Object obj, DatumAdapter datumAdapter);
  
  MqlExprValue createMissing();
  
}
