/*
 * Implements the hidden custom ternary operator "notbetween", written as x not between a and b.
 * The plain call is refused. The call that takes a context checks for three arguments and returns
 * the negation of Between.between. Any ExprValueException it raises is rethrown as
 * ExprLangFunctionException with the same message.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * Custom function notbetween
 *
 */
public class NotBetween extends AbstractExprLangFunction implements CustomOpFunction {

    public static final String NAME = "notbetween";
    /**
     * The operator words are listed by position: getOperator(0) is "not between" and
     * getOperator(1) is "and". Any other position throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] OPERATORS = new String[] { "not between", "and" };

    public NotBetween() {
        super(NAME, RESULT_BOOLEAN_CLASS);
    }

    @Override
    public Kind getKind() {
        return Kind.TERNARY;
    }

    @Override
    public String getOperator(int position) {
        return OPERATORS[position];
    }

    /**
     * Between needs the context to make its values, so only this call works.
     */
    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 3);
        Object result = null;
        try {
            // The negated result is boxed to Boolean. When between throws, the catch rethrows, so
            // the null initial value is never returned.
            result = !Between.between(context, parms[0], parms[1], parms[2]);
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
