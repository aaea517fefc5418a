package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;

/**
 * Entry point of the expression language.
 */
public class ExprInterpreterFactory {

    private ExprInterpreterFactory() {
    }

    /**
     * @param context the context; its parts left null are filled with defaults
     * @return a new interpreter on that context
     */
    public static ExprInterpreter create(ExprLangContext context) {
        return new ExprInterpreterImpl(context);
    }
}
