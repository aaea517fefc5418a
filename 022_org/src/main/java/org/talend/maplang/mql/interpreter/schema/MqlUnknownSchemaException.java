/*
 * A distinct MqlInterpreterException subtype that callers can catch on its own, and each
 * constructor passes its arguments straight to the matching superclass constructor.
 */
package org.talend.maplang.mql.interpreter.schema;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;

public class MqlUnknownSchemaException extends MqlInterpreterException {

    /**
     * A fixed serial version keeps serialized instances readable while the class shape stays the
     * same.
     */
    private static final long serialVersionUID = 1L;

    public MqlUnknownSchemaException() {
    }

    /**
     * These forms also pass the DslContent and Range to the base class along with the message.
     */
    public MqlUnknownSchemaException(String message, Throwable cause, DslContent dslContent, Range range) {
        super(message, cause, dslContent, range);
    }

    public MqlUnknownSchemaException(String message, DslContent dslContent, Range range) {
        super(message, dslContent, range);
    }

    public MqlUnknownSchemaException(String message, Throwable cause) {
        super(message, cause);
    }

    public MqlUnknownSchemaException(String message) {
        super(message);
    }

    public MqlUnknownSchemaException(Throwable cause) {
        super(cause);
    }

}
