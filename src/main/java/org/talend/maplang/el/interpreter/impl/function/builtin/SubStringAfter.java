/*
 * Implements the expression-language function substringAfter, which returns the part of its first
 * argument that follows the first occurrence of its second argument. A first argument without a
 * value gives null, and a second argument without a value is treated as an empty search string.
 * Only the context-aware call does work; the argument-only overload throws.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class SubStringAfter extends AbstractExprLangFunction {

    public static final String NAME = "substringAfter";

    public SubStringAfter() {
        super(NAME, RESULT_STRING_CLASS, 2, DselArgType.STRING_ARRAY_2);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.STRING;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 2);
        if (!hasValue(context, parms[0])) {
            return null;
        }

        // can replace empty String by null ?
        String afterValue = "";
        // An absent search value keeps the empty default, and a present one must be a String. With
        // an empty search value indexOf returns 0, so the whole input string is returned.
        if (hasValue(context, parms[1])) {
            checkArgumentClass(parms, 1, String.class);
            afterValue = parms[1].toString();
        }
        String str = stringValue(context, parms[0]);
        // An empty input is returned as is, before any search.
        if (str.length() == 0) {
            return str;
        }
        // Example: "2020-01-15" with "-" finds position 4 and returns "01-15". A search value that
        // is not found gives an empty string, not the input.
        int pos = str.indexOf(afterValue);
        if (pos == -1) {
            return "";
        } else {
            return str.substring(pos + afterValue.length());
        }
    }

    @Override
    public Object call(Object... args) throws ExprLangFunctionException {
        throw new UnsupportedOperationException();
    }
    
    @Override
	public boolean isSupportedArgumentType(int nbrOfArgs, int position, String argType) {
		checkNumberOfArgumentsAndPosition(nbrOfArgs, position);
		// The first argument is checked against isOneOfArgTypes with no listed types, while the
		// second accepts "string".
		if (position == 0) {
			return isOneOfArgTypes(argType);
		} else {
			return isOneOfArgTypes(argType, "string");
		}
	}
}
