package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * Turns the message of an evaluation error into the message shown to the user.
 */
public interface InterpreterErrorMessageProvider {

    /**
     * @param exceptionMsg the message of the error
     * @param node the node whose evaluation failed
     * @return the message to show
     */
    String getErrorMessage(String exceptionMsg, ELNode node);
}
