/*
 * Implements between, both as a three-part operator (value between min and max) and as a function.
 * The function form takes up to two more flags, which make the lower or upper bound exclusive.
 * call checks the argument count and delegates to the static between, which wraps each operand in
 * an expression value and uses inclusive or strict comparisons. A comparison failure comes back as
 * an ExprLangFunctionException carrying the original message.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNodeType;

public class Between extends AbstractExprLangFunction implements CustomOpFunction {

    public final static String NAME = "between";

    /**
     * Operator words by position: index 0 comes before min and index 1 before max.
     */
    public static final String[] OPERATORS = { "between", "and" };

    private static final String ARGS_TYPES[] = { "number", "number", "number", "boolean", "boolean" };

    public Between() {
        // Accepts between three and five arguments.
        super(NAME, RESULT_BOOLEAN_CLASS, 3, 5, ARGS_TYPES);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.COMPARISON;
    }

    @Override
    public Kind getKind() {
        return Kind.TERNARY;
    }

    @Override
    public String getOperator(int position) {
        // Any position other than 0 or 1 is outside the array and raises
        // ArrayIndexOutOfBoundsException.
        return OPERATORS[position];
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        checkMinimalNbrOfArguments(parms, 3);
        checkMaximalNbrOfArguments(parms, 5);

        Object result = null;
        Object value = parms[0];
        Object min = parms[1];
        Object max = parms[2];
        // A missing flag stays null, which between treats as inclusive.
        Object minExclusive = parms.length > 3 ? parms[3] : null;
        Object maxExclusive = parms.length > 4 ? parms[4] : null;

        try {
            result = between(context, value, min, max, minExclusive, maxExclusive);
        } catch (ExprValueException e) {
            throw new ExprLangFunctionException(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Inclusive at both ends.
     */
    public static boolean between(ExprLangContext context, Object value, Object min, Object max) {
        return between(context, value, min, max, null, null);
    }

    public static boolean between(ExprLangContext context, Object value, Object min, Object max, Object minExclusive,
            Object maxExclusive) {
        ExprValueFactory exprValFactory = context.getExprValueFactory();
        ExprValue val = exprValFactory.create(value);
        ExprValue minVal = exprValFactory.create(min);
        ExprValue maxVal = exprValFactory.create(max);

        // Example: value 5, min 1 and max 5 give 5 >= 1 and 5 <= 5, so the result is true; with
        // maxExclusive true the upper test becomes 5 < 5 and the result is false.
        boolean minIsExclusive = minExclusive != null ? exprValFactory.create(minExclusive).booleanValue() : false;
        boolean minCondition = minIsExclusive ? val.compareTo(ELNodeType.GREATER_THAN, minVal)
                : val.compareTo(ELNodeType.GREATER_OR_EQUAL, minVal);

        boolean maxIsExclusive = maxExclusive != null ? exprValFactory.create(maxExclusive).booleanValue() : false;
        boolean maxCondition = maxIsExclusive ? val.compareTo(ELNodeType.LOWER_THAN, maxVal)
                : val.compareTo(ELNodeType.LOWER_OR_EQUAL, maxVal);

        // Both conditions are already evaluated here, so the upper comparison runs even when the
        // lower one fails, and an error from either one propagates.
        return minCondition && maxCondition;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
        checkNumberOfArgumentsAndPosition(nbrOfArgs, position);
        // Every position accepts the same four types, whatever the argument count.
        return isOneOfArgTypes(type, "string", "number", "boolean", "bytes");
    }
}
