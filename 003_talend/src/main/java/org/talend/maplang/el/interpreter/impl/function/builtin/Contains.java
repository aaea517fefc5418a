/*
 * Tests whether the string form of the first argument contains that of the second, ignoring case
 * when an optional third argument is true.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class Contains extends AbstractExprLangFunction {

    public static final String NAME = "contains";

    public Contains() {
        super(NAME, RESULT_BOOLEAN_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms,2,3);
        checkArgumentClass(parms,0,String.class, Number.class, byte[].class, Boolean.class);
        checkArgumentClass(parms,1,String.class, Number.class, byte[].class, Boolean.class);
        if (parms.length > 2) {
            checkArgumentClass(parms,2,String.class, Number.class, byte[].class, Boolean.class);
        }
        // For a byte[] first argument, the second argument is validated by isBytesOrHexString
        // instead of by the not-null check.
        if (parms[0] instanceof byte[]) {
            isBytesOrHexString(parms,1);
        } else {
            checkArgumentsNotNull(parms);
        }
        return contains(parms);
    }

    private boolean contains(Object... parms) {
        String str = stringValue(parms[0]);
        String subStr = stringValue(parms[1]);
        
        if (parms[0] instanceof byte[]) {
            // The first two characters of the substring are dropped and the rest is upper-cased
            // before matching.
            subStr = subStr.substring(2).toUpperCase();
            int index = str.indexOf(subStr);
            // Keeps searching until a match starts at an even index. For str "0ABC" and subStr
            // "AB" the first hit is at 1, the next search finds none, and -1 % 2 is not 0, so the
            // result is false.
            while (index > 0 && index % 2 != 0) {
                index = str.indexOf(subStr, index + 1);
            }
            return index%2 == 0;
       }
        if (parms.length > 2) {
            boolean ignoreCase = booleanValue(parms[2]);
            if (ignoreCase) {
                return str.toLowerCase().contains(subStr.toLowerCase());
            }
        }
        return str.contains(subStr);
}
}
