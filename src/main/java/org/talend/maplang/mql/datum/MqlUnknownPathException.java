/*
 * Thrown when a path cannot be found, as getArray in ArrayOfDatumProvider states for strict mode.
 * Since it extends MqlDatumException, code that catches that type also catches this one.
 * Constructors forward their arguments unchanged.
 */
package org.talend.maplang.mql.datum;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

public class MqlUnknownPathException extends MqlDatumException {

    private static final long serialVersionUID = 1L;

    public MqlUnknownPathException() {
        super();
    }

    public MqlUnknownPathException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }

    public MqlUnknownPathException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public MqlUnknownPathException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MqlUnknownPathException(String msg) {
        super(msg);
    }

    public MqlUnknownPathException(Throwable cause) {
        super(cause);
    }

}
