package org.talend.maplang.el.parser;

import org.talend.maplang.el.parser.internal.ParseExceptionDetails;
import org.talend.maplang.el.parser.internal.ParsingContext;

/**
 * Turns a syntax error into the message given to the user.
 */
public interface ParserErrorMessageProvider {

    String getErrorMessage(ParseExceptionDetails exceptionDetails, ParsingContext parsingContext, DslContent dslContent);
}
