/*
 * Joins the arguments after the first, using the first argument as the separator, so ("-", "a",
 * "b", "c") gives "a-b-c". At least three non-null arguments are required, and only the first
 * three are type-checked.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class ConcatWith extends AbstractExprLangFunction {

    public static final String NAME = "concatWith";

    public ConcatWith() {
        super(NAME, RESULT_STRING_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkMinimalNbrOfArguments(parms,3);
        checkArgumentsNotNull(parms);
        checkArgumentClass(parms,0,String.class, Number.class, byte[].class, Boolean.class);
        checkArgumentClass(parms,1,String.class, Number.class, byte[].class, Boolean.class);
        checkArgumentClass(parms,2,String.class, Number.class, byte[].class, Boolean.class);

        return getResult(parms);
    }

    /**
     * Being static, this runs without call's checks; each value is rendered through
     * ExprValue.stringValue, and the separator goes between values but not after the last one.
     */
    public static String getResult(Object... parms) {
        String join = parms[0].toString();
        
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i < parms.length; i++) {
            sb.append(new ExprValue(parms[i]).stringValue());
            if (i < parms.length - 1) {
                sb.append(join);
            }
        }
        return sb.toString();
    }
}
