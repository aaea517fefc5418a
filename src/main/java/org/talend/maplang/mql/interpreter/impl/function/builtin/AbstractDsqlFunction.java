package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;

/**
 * Base of the query language functions: an expression language function that the query
 * interpreter calls with its unevaluated arguments.
 */
public abstract class AbstractDsqlFunction extends AbstractExprLangFunction implements QueryLangFunction {

    protected AbstractDsqlFunction(String name) {
        super(name);
    }

    protected AbstractDsqlFunction(String name, int defaultNbrOfArguments, String... argumentsTypes) {
        super(name, defaultNbrOfArguments, argumentsTypes);
    }

    protected AbstractDsqlFunction(String name, Class<?> resultClass) {
        super(name, resultClass);
    }

    protected AbstractDsqlFunction(String name, Class<?> resultClass, int defaultNbrOfArguments,
            String... argumentsTypes) {
        super(name, resultClass, defaultNbrOfArguments, argumentsTypes);
    }

    protected AbstractDsqlFunction(String name, Class<?> resultClass, int defaultNbrOfArguments,
            int maxNbrOfArguments, String... argumentsTypes) {
        super(name, resultClass, defaultNbrOfArguments, maxNbrOfArguments, argumentsTypes);
    }

    protected AbstractDsqlFunction(String name, Class<?>[] resultClasses) {
        super(name, resultClasses);
    }

    protected AbstractDsqlFunction(String name, Class<?>[] resultClasses, int defaultNbrOfArguments,
            String... argumentsTypes) {
        super(name, resultClasses, defaultNbrOfArguments, argumentsTypes);
    }

    protected AbstractDsqlFunction(String name, Class<?>[] resultClasses, int defaultNbrOfArguments,
            int maxNbrOfArguments, String... argumentsTypes) {
        super(name, resultClasses, defaultNbrOfArguments, maxNbrOfArguments, argumentsTypes);
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.SPECIAL;
    }

    @Override
    public String getDescription() {
        return Messages.getMessage("DsqlFunction.description." + getName());
    }

    /**
     * Query language functions are called through extendedCall; the plain call with evaluated
     * arguments is not supported unless a function overrides it.
     */
    @Override
    public Object call(Object... params) {
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }

    /**
     * @return true if an aggregation over an empty stream gives a default result instead of a
     *         missing value
     */
    public boolean isAggregationFunctionWithDefaultResult() {
        return false;
    }

    /**
     * Logs an error met while evaluating an argument; the evaluation goes on with a missing value.
     *
     * @param exception the error
     * @param context the interpreter context
     */
    protected void handleException(DSLException exception, MqlInterpreterContext context) {
        context.logException(exception);
    }
}
