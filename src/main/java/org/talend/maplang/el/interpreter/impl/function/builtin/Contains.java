/*
 * Expression-language function that reports whether the string form of one value contains another.
 * Its third argument, when given, requests a case-insensitive test. A missing subject yields null,
 * while a missing search value yields false. For a byte-array subject, the search value is matched
 * as hex text, and a match counts only if it starts at an even character index.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * DSEL Function for {@link Contains}.
 */
public class Contains extends AbstractExprLangFunction {

    public static final String NAME = "contains";

    private final static String[] ARGS_TYPES = new String[] { "string", "string", "boolean" };

    /**
     * Constructor.
     */
    public Contains() {
        // The function takes two or three arguments. The third is the optional ignore-case flag.
        super(NAME, RESULT_BOOLEAN_CLASS, 2, 3, ARGS_TYPES);
    }

    /* (non-Javadoc)
     * @see org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction#getDefaultCategory()
     */
    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.STRING;
    }

    /* (non-Javadoc)
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#call(Object[])
     */
    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Input validation
        checkNbrOfArguments(parms, 2, 3);

        // The subject is checked first, so when both arguments lack a value the result is null,
        // not false.
        if (!hasValue(context, parms[0])) {
            return null;
        }

        if (!hasValue(context, parms[1])) {
            return false;
        }

        checkArgumentClass(parms, 0, String.class, Number.class, byte[].class, Boolean.class);
        checkArgumentClass(parms, 1, String.class, Number.class, byte[].class, Boolean.class);
        // The third argument is class-checked only when it is present and has a value.
        if (parms.length > 2 && hasValue(context, parms[2])) {
            checkArgumentClass(parms, 2, String.class, Number.class, byte[].class, Boolean.class);
        }

        // Test that byte array contains a hexa string.
        if (parms[0] instanceof byte[]) {
            isBytesOrHexString(parms, 1);
        }

        // Call the function
        return contains(context, parms);
    }

    @Override
    public Object call(Object... arg0) throws ExprLangFunctionException {
        throw new UnsupportedOperationException();
    }

    private boolean contains(ExprLangContext context, Object... parms) {
        String str = stringValue(context, parms[0]);
        String subStr = stringValue(context, parms[1]);

        if (parms[0] instanceof byte[]) {
            // For byte arrays, the first two characters of the search string are dropped and the
            // rest is uppercased. A match must start at an even index to line up with a
            // two-character byte. For subject text "0A1B2C", search "A1" is first found at 1,
            // which is odd. The loop then searches from 2 and gets -1, and since -1 % 2 is -1, the
            // result is false. Search "1B" is found at 2 and gives true.
            subStr = subStr.substring(2).toUpperCase();
            int index = str.indexOf(subStr);
            while (index > 0 && index % 2 != 0) {
                index = str.indexOf(subStr, index + 1);
            }
            return (index % 2 == 0);
        }
        // Case is ignored only when the flag is present and true. Otherwise the check is
        // case-sensitive.
        if (parms.length > 2 && hasValue(context, parms[2])) {
            boolean ignoreCase = booleanValue(context, parms[2]);
            if (ignoreCase) {
                return str.toLowerCase().contains(subStr.toLowerCase());
            }
        }
        return str.contains(subStr);
    }

    /* (non-Javadoc)
     * @see org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction#isSupportedArgumentType(int, int, java.lang.String)
     */
    @Override
    public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
        checkNumberOfArgumentsAndPosition(nbrOfArgs, position);
        // Every position accepts string, number, bytes or boolean types.
        return isOneOfArgTypes(type, "string", "number", "bytes", "boolean");
    }
}
