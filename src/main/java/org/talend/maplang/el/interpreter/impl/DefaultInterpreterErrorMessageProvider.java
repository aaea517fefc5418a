/*
 * Supplies interpreter error text; by default it returns the exception message unchanged and
 * ignores the node. getMessage prefixes ids with "ExprInterpreterError." before resolving them
 * through Messages, which wraps the full key in '!' when it is missing.
 */
package org.talend.maplang.el.interpreter.impl;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.InterpreterErrorMessageProvider;
import org.talend.maplang.el.parser.model.ELNode;

public class DefaultInterpreterErrorMessageProvider implements InterpreterErrorMessageProvider {

    protected static final String MSG_PTIES_PREFIX = "ExprInterpreterError.";  //$NON-NLS-1$

    protected static final String SPACE = " ";  //$NON-NLS-1$

    protected String getMessage(String msgId, Object... args) {
        return Messages.getMessage(MSG_PTIES_PREFIX + msgId, args);
    }

    @Override
    public String getErrorMessage(String exceptionMsg, ELNode node) {
        return exceptionMsg;
    }

}
