package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * Base of the query language functions that look into an array, a map or a record value. Their
 * argument is evaluated by the function itself, so that missing values reach it.
 */
public abstract class AbstractArrayFunction extends AbstractDsqlFunction {

    protected AbstractArrayFunction(String name, Class<?> resultClass, int defaultNbrOfArguments,
            String... argumentsTypes) {
        super(name, resultClass, defaultNbrOfArguments, argumentsTypes);
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true;
    }
}
