/*
 * A DSLException subtype kept apart from MqlSchemaException, so callers can catch the
 * unknown-schema case separately; SchemaBuilder.unknown() throws it with no message by default.
 * Constructors pass their arguments unchanged to DSLException.
 */
package org.talend.maplang.mql.schema;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

public class MqlUnknownSchemaException extends DSLException {
    private static final long serialVersionUID = 1L;

    public MqlUnknownSchemaException() {
        super();
    }

    public MqlUnknownSchemaException(final String msg, final Throwable cause, final DslContent dslContent, final Range range) {
        super(msg, cause, dslContent, range);
    }

    public MqlUnknownSchemaException(final String msg, final DslContent dslContent, final Range range) {
        super(msg, dslContent, range);
    }

    public MqlUnknownSchemaException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    public MqlUnknownSchemaException(final String msg) {
        super(msg);
    }

    public MqlUnknownSchemaException(final Throwable cause) {
        super(cause);
    }
}
