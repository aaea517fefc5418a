/*
 * Error type of the MQL interpreter; each constructor passes its arguments unchanged to the
 * matching DSLException constructor and adds no state of its own.
 */
package org.talend.maplang.mql.interpreter;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Error raised while compiling or evaluating an MQL script.
 */
public class MqlInterpreterException extends DSLException {

    private static final long serialVersionUID = 1L;

    public MqlInterpreterException(String msg) {
        super(msg);
    }

    public MqlInterpreterException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MqlInterpreterException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }

    /**
     * Used when an error points at script text, as DsqlAnnotationDefs does for an unknown
     * annotation name: the content and range locate the problem in the script.
     */
    public MqlInterpreterException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }
}
