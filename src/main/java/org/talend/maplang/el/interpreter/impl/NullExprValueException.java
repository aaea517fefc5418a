/*
 * Exception subtype of ExprValueException; each constructor taking arguments hands them unchanged
 * to the parent constructor of the same shape, and the no-argument one relies on the parent's
 * no-argument constructor.
 */
package org.talend.maplang.el.interpreter.impl;

import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

public class NullExprValueException extends ExprValueException {

    private static final long serialVersionUID = 1L;

    public NullExprValueException() {
    }

    public NullExprValueException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public NullExprValueException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public NullExprValueException(String msg) {
        super(msg);
    }

    public NullExprValueException(Throwable cause) {
        super(cause);
    }

}
