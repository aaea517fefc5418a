package org.talend.maplang.mql.interpreter.generic;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.MqlIOConfig;
import org.talend.maplang.mql.interpreter.generic.impl.GenericMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.impl.DefaultInterpreterConfig;

/**
 * Creates the {@link GenericMqlInterpreter} of an IO configuration (see the configurations of
 * the {@code ioconfig} package).
 */
public class GenericMqlInterpreterFactory {

    /**
     * Only the static create method is meant to be used, so no instances are made.
     */
    private GenericMqlInterpreterFactory() {
    }

    /**
     * @param exprLangContext The context to propagate to the expression language used in mapping functions expressions
     * @param interpreterConfig The interpreter configuration (it holds no option yet)
     * @param mqlIOConfig The schema and datum configurations, reader and writer of the data format
     * @return A new GenericMqlInterpreter
     */
    public static GenericMqlInterpreter createGenericMqlInterpreter(ExprLangContext exprLangContext,
            DefaultInterpreterConfig interpreterConfig, MqlIOConfig mqlIOConfig) {
        return new GenericMqlInterpreterImpl(exprLangContext, mqlIOConfig);
    }

}
