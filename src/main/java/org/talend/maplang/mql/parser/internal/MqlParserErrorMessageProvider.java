/*
 * Builds the message of a DSQL syntax error from the details of the parse failure, choosing one of
 * three bundle messages by the kind of token where parsing stopped. The expected alternatives are
 * joined with the bundle's separator before the choice and appear only in the end-of-input and
 * unexpected-token messages.
 */
package org.talend.maplang.mql.parser.internal;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.ExprLangConstants.TokenType;
import org.talend.maplang.el.parser.ParserErrorMessageProvider;
import org.talend.maplang.el.parser.internal.ParseExceptionDetails;
import org.talend.maplang.el.parser.internal.ParsingContext;
import org.talend.maplang.mql.parser.Messages;

/**
 * Default messages for syntax errors in DSQL scripts, from the bundle of the parser package.
 */
public class MqlParserErrorMessageProvider implements ParserErrorMessageProvider {

    @Override
    public String getErrorMessage(ParseExceptionDetails exceptionDetails, ParsingContext parsingContext,
            DslContent dslContent) {
        String expected = String.join(Messages.getMessage("MqlParserError.expectedSeparator"), //$NON-NLS-1$
                exceptionDetails.getExpected());
        TokenType tokenType = exceptionDetails.getTokenType();
        // End of input has no image worth showing, so only the expected tokens are reported.
        if (tokenType == TokenType.EOF) {
            return Messages.getMessage("MqlParserError.unexpectedEnd", expected); //$NON-NLS-1$
        }
        if (tokenType == TokenType.INVALID) {
            return Messages.getMessage("MqlParserError.invalidCharacters", exceptionDetails.getTokenImage()); //$NON-NLS-1$
        }
        // Any other token gets both its image and the expected alternatives in the message.
        return Messages.getMessage("MqlParserError.unexpectedToken", exceptionDetails.getTokenImage(), expected); //$NON-NLS-1$
    }
}
