/*
 * Signals failures in building or applying script functions. Each constructor hands its message
 * unchanged to DSLException, together with either a cause or the script content and a source
 * range.
 */
package org.talend.maplang.mql.interpreter.mqlfunction;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Error raised while building or applying the functions of a script.
 */
public class MqlFunctionException extends DSLException {

    private static final long serialVersionUID = 1L;

    public MqlFunctionException(String msg) {
        super(msg);
    }

    public MqlFunctionException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MqlFunctionException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }
}
