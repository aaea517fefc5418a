package org.talend.maplang.mql.parser;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Error found while parsing a DSQL script or path: a syntax error or a model rule broken by the
 * script. It is unchecked, as the model nodes throw it too.
 */
public class MqlParserException extends DSLException {

    private static final long serialVersionUID = 1L;

    public MqlParserException(String msg) {
        super(msg);
    }

    /**
     * @param msg the message
     * @param cause the parser or model exception
     * @param dslContent the parsed content
     * @param range the range of the error in the parsed content
     */
    public MqlParserException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }
}
