package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.model.ExprModelVisitor;

/**
 * Evaluates an expression tree to an {@link ExprValue}.
 */
public interface ExprEvalVisitor extends ExprModelVisitor<ExprValue> {

    /**
     * @param errorMessageProvider the provider of error messages; null restores the default one
     */
    void setErrorMessageProvider(InterpreterErrorMessageProvider errorMessageProvider);
}
