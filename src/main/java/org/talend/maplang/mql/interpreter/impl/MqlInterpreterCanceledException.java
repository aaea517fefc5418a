package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;

/**
 * Thrown by a function when the progress monitor of the run has been canceled.
 */
public class MqlInterpreterCanceledException extends MqlInterpreterException {

    private static final long serialVersionUID = 1L;

    public MqlInterpreterCanceledException() {
        super(Messages.getMessage("MqlInterpreter.canceled"));
    }
}
