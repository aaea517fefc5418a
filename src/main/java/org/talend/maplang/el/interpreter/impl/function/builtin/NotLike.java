/*
 * Implements the hidden custom binary operator "notlike", which negates Like.like on exactly two
 * arguments. Any ExprValueException is rethrown as ExprLangFunctionException with the same
 * message. Unlike NotBetween, it needs no context, so the plain call is the one it implements.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * Custom function notlike
 *
 */
public class NotLike extends AbstractExprLangFunction implements CustomOpFunction {

    public static final String NAME = "notlike";
    /**
     * There is a single operator word, so getOperator only accepts position 0.
     */
    public static final String[] OPERATORS = new String[] { "not like" };

    public NotLike() {
        super(NAME, RESULT_BOOLEAN_CLASS);
    }

    @Override
    public Kind getKind() {
        return Kind.BINARY;
    }

    @Override
    public String getOperator(int position) {
        return OPERATORS[position];
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 2);
        Object result = null;
        try {
            // A value that matches the pattern makes like return true, so this returns false.
            result = !Like.like(parms[0], parms[1]);
        } catch (ExprValueException e) {
            throw new ExprLangFunctionException(e.getMessage());
        }
        return result;
    }

    @Override
    public boolean isVisible() {
        return false;
    }
}
