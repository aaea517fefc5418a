package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * Finds the first position of argument 2 in argument 1, as a character index for text or a byte
 * index for byte arrays.
 */
public class IndexOf extends AbstractExprLangFunction {

    public static final String NAME = "indexOf";

    public IndexOf() {
        super(NAME, RESULT_INTEGER_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 2);
        if (parms[0] instanceof byte[]) { // working with byte[]
            isBytesOrHexString(parms, 1);
        } else { // not working with byte[]
            // Only non-byte input goes through the null check here.
            checkArgumentsNotNull(parms);
        }
        return indexOf(parms);
    }

    private int indexOf(Object... parms) {
        String str = stringValue(parms[0]);
        String subStr = stringValue(parms[1]);
        if (parms[0] instanceof byte[]) {
            // Both hex forms drop their first two characters; the rest holds two hex characters
            // per byte.
            str = str.substring(2);
            // Upper-casing lets lowercase hex digits in the search value match.
            subStr = subStr.substring(2).toUpperCase();
            int index = str.indexOf(subStr);
            while (index > 0 && index % 2 != 0) {
                index = str.indexOf(subStr, index + 1);
            }
            // A match at hex index 6 is byte 3; a match at an odd index falls between bytes and is
            // skipped, and a miss gives -1.
            if (index % 2 == 0) { // we divide by 2 because we have one byte encoded as "CC" in hex String
                return index / 2;
            }
            return -1;

        }
        return str.indexOf(subStr);
    }
}
