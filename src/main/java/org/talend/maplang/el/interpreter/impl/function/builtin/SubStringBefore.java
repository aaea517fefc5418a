/*
 * Implements the expression-language function substringBefore, which returns the part of its first
 * argument that comes before the first occurrence of its second argument. A first argument without
 * a value gives null. Unlike substringAfter, an empty or absent search value gives an empty string
 * rather than the whole input. Only the context-aware call does work; the argument-only overload
 * throws.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class SubStringBefore extends AbstractExprLangFunction {

    public static final String NAME = "substringBefore";

    public SubStringBefore() {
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

        String str = stringValue(context, parms[0]);
        // can replace empty String by null ?
        String beforeValue = "";
        // A search value that is present must be a String; when absent it stays empty and is
        // handled below.
        if (hasValue(context, parms[1])) {
            checkArgumentClass(parms, 1, String.class);
            beforeValue = parms[1].toString();
        }
        // An empty input is returned unchanged, before the empty-search check.
        if (str.length() == 0) {
            return str;
        }
        // An empty search value would match at position 0 and also yield "", so this returns that
        // result directly.
        if (beforeValue.length() == 0) {
            return "";
        }
        // Example: "key=value" with "=" finds position 3 and returns "key". A search value that is
        // not found gives an empty string.
        int pos = str.indexOf(beforeValue);
        if (pos == -1) {
            return "";
        } else {
            return str.substring(0, pos);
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
