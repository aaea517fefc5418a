/*
 * Exception for a missing value, built on DSLException. Each constructor passes its arguments
 * unchanged to the matching super constructor, so the message, cause, DSL content and range can
 * each be carried or left out.
 */
package org.talend.maplang.mql.datum;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

public class MissingValueException extends DSLException {

    private static final long serialVersionUID = 1L;

    public MissingValueException() {
        super();
    }

    public MissingValueException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public MissingValueException(String message, Throwable cause, DslContent dslContent, Range range) {
        super(message, cause, dslContent, range);
    }

    public MissingValueException(String message, Throwable cause) {
        super(message, cause);
    }

    public MissingValueException(String message) {
        super(message);
    }

    public MissingValueException(Throwable cause) {
        super(cause);
    }

}
