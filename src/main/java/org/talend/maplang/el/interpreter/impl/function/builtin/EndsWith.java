/*
 * Tests whether the string form of the first argument ends with that of the second. With a byte[]
 * first argument, the suffix is validated by isBytesOrHexString, loses its first two characters
 * and is upper-cased.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class EndsWith extends AbstractExprLangFunction {

    public static final String NAME = "endsWith";

    public EndsWith() {
        super(NAME, RESULT_BOOLEAN_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms,2);
        checkArgumentsNotNull(parms);
        checkArgumentClass(parms,0,String.class, Number.class, byte[].class, Boolean.class);
        checkArgumentClass(parms,1,String.class, Number.class, byte[].class, Boolean.class);
        
        String s = stringValue(parms[0]);
        String suffix = stringValue(parms[1]);
        
        if (parms[0] instanceof byte[]) {
             isBytesOrHexString(parms,1);
             suffix = suffix.substring(2).toUpperCase();
        }
        // Matching is case-sensitive for arguments that are not byte[], so endsWith("Abc", "BC")
        // is false.
        return s.endsWith(suffix);
    }

}
