package org.talend.maplang.mql.interpreter.generic;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.MqlIOConfig;
import org.talend.maplang.mql.interpreter.generic.impl.GenericMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.impl.DefaultInterpreterConfig;

/**
 * Creates the generic interpreters.
 */
public class GenericMqlInterpreterFactory {

    private GenericMqlInterpreterFactory() {
    }

    /**
     * @param exprLangContext the context of the expression language (may be null)
     * @param interpreterConfig the configuration of the interpreter
     * @param mqlIOConfig the data format of the input and the output
     * @return a new interpreter
     */
    public static GenericMqlInterpreter createGenericMqlInterpreter(ExprLangContext exprLangContext,
            DefaultInterpreterConfig interpreterConfig, MqlIOConfig mqlIOConfig) {
        return new GenericMqlInterpreterImpl(exprLangContext, interpreterConfig, mqlIOConfig);
    }
}
