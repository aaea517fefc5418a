/*
 * Returns the smaller of two numbers for the min expression function, keeping the widest numeric
 * type of the pair. The context-aware call checks for two Number arguments, wraps them as
 * ExprValue and passes them to the static getResult, which is public and needs no instance. Only
 * the context overload computes a result.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.math.BigDecimal;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class Min extends AbstractExprLangFunction {

  public static final String NAME = "min";

  public Min() {
    super(NAME, RESULT_NUMBER_CLASSES, 2, DselArgType.NUMBER_ARRAY_2);
  }

  @Override
  public String getDefaultCategory() {
    return DselFunctionCategory.MATHS;
  }

  @Override
  public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
    checkNbrOfArguments(parms, 2);
    checkArgumentClass(parms, 0, Number.class);
    checkArgumentClass(parms, 1, Number.class);
    return getResult(exprValue(context, parms[0]), exprValue(context, parms[1]));
  }

  @Override
  public Object call(Object... parms) throws ExprLangFunctionException {
    throw new UnsupportedOperationException();
  }

  /**
   * The type is picked by precedence: BigDecimal, then double, float, long and int. If either side
   * has a type, both are converted to it. Int 3 and double 2.5 give Double 2.5, and long 7 and int
   * 9 give Long 7.
   */
  public static Object getResult(ExprValue value, ExprValue value2) {
    // Big Decimal
    if (value.isBigDecimal() || value2.isBigDecimal()) {
      BigDecimal val = value.bigDecimalValue();
      BigDecimal val2 = value2.bigDecimalValue();
      // On a tie compareTo returns 0 and the second argument is returned, so 1.0 and 1.00 give
      // 1.00.
      return val.compareTo(val2) >= 0 ? val2 : val;
    }

    // Double
    if (value.isDouble() || value2.isDouble() || value.isBigDecimal() || value2.isBigDecimal()) {
      return Math.min(value.doubleValue(), value2.doubleValue());
    }

    // Float
    if (value.isFloat() || value2.isFloat()) {
      return Math.min(value.floatValue(), value2.floatValue());
    }

    // Long
    if (value.isLong() || value2.isLong()) {
      return Math.min(value.longValue(), value2.longValue());
    }

    // Integer data type
    return Math.min(value.intValue(), value2.intValue());

  }
}
