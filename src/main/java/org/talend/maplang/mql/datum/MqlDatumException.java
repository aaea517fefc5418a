/*
 * Base exception for datum failures, such as reading a record field, reading a map value or
 * adapting a value in strict mode; MqlUnknownPathException extends it. Each constructor forwards
 * its arguments unchanged to the matching DSLException constructor.
 */
package org.talend.maplang.mql.datum;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

public class MqlDatumException extends DSLException {

    private static final long serialVersionUID = 1L;

    public MqlDatumException() {
        super();
    }

    public MqlDatumException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }

    public MqlDatumException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public MqlDatumException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MqlDatumException(String msg) {
        super(msg);
    }

    public MqlDatumException(Throwable cause) {
        super(cause);
    }
}
