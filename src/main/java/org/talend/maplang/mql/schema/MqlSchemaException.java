/*
 * Signals a schema error as a DSLException subtype, so handlers catching DSLException also catch
 * it. Each constructor forwards its arguments unchanged to the matching superclass constructor;
 * two of them also pass DslContent and a Range.
 */
package org.talend.maplang.mql.schema;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

public class MqlSchemaException extends DSLException {
    private static final long serialVersionUID = 1L;

    public MqlSchemaException() {
        super();
    }

    public MqlSchemaException(final String msg, final Throwable cause, final DslContent dslContent, final Range range) {
        super(msg, cause, dslContent, range);
    }

    public MqlSchemaException(final String msg, final DslContent dslContent, final Range range) {
        super(msg, dslContent, range);
    }

    public MqlSchemaException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    public MqlSchemaException(final String msg) {
        super(msg);
    }

    public MqlSchemaException(final Throwable cause) {
        super(cause);
    }
}
