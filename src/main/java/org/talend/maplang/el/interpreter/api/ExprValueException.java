package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Error raised by an {@link ExprValue}: a conversion or an operation its type does not allow.
 */
public class ExprValueException extends DSLException {

    private static final long serialVersionUID = 1L;

    public ExprValueException() {
    }

    public ExprValueException(Throwable cause) {
        super(cause);
    }

    public ExprValueException(String msg) {
        super(msg);
    }

    public ExprValueException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ExprValueException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }
}
