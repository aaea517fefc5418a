/*
 * Joins the string forms of two or more non-null arguments with no separator, so ("ab", "cd")
 * gives "abcd"; only the first two arguments are type-checked.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.ExprValueImpl;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class Concat extends AbstractExprLangFunction {

    public static final String NAME = "concat";

    public Concat() {
        super(NAME, RESULT_STRING_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkMinimalNbrOfArguments(parms,2);
        checkArgumentsNotNull(parms);
        checkArgumentClass(parms,0,String.class, Number.class, byte[].class, Boolean.class);
        checkArgumentClass(parms,1,String.class, Number.class, byte[].class, Boolean.class);

        return getResult(parms);
    }

    /**
     * Being static, this runs without call's checks; each value goes through
     * ExprValueImpl.stringValue, and a single argument yields just its own string.
     */
    public static String getResult(Object... parms) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parms.length; i++) {
            sb.append(new ExprValueImpl(parms[i]).stringValue());
        }
        return sb.toString();
    }
}
