/*
 * Builds the message shown to the user for a syntax error, choosing it by the kind of token where
 * parsing stopped: end of input, invalid characters, or any other token. The expected items are
 * joined with a separator taken from the message bundle.
 */
package org.talend.maplang.el.parser.internal;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.ExprLangConstants.TokenType;
import org.talend.maplang.el.parser.Messages;
import org.talend.maplang.el.parser.ParserErrorMessageProvider;

/**
 * Default messages for syntax errors in expressions, from the bundle of the parser package.
 */
public class ELParserErrorMessageProvider implements ParserErrorMessageProvider {

    @Override
    public String getErrorMessage(ParseExceptionDetails exceptionDetails, ParsingContext parsingContext,
            DslContent dslContent) {
        String expected = String.join(Messages.getMessage("ExprParserError.expectedSeparator"), //$NON-NLS-1$
                exceptionDetails.getExpected());
        TokenType tokenType = exceptionDetails.getTokenType();
        // At end of input, the message gets only the expected list and not the token image.
        if (tokenType == TokenType.EOF) {
            return Messages.getMessage("ExprParserError.unexpectedEnd", expected); //$NON-NLS-1$
        }
        // Invalid characters are reported by their image alone, without the expected list.
        if (tokenType == TokenType.INVALID) {
            return Messages.getMessage("ExprParserError.invalidCharacters", exceptionDetails.getTokenImage()); //$NON-NLS-1$
        }
        return Messages.getMessage("ExprParserError.unexpectedToken", exceptionDetails.getTokenImage(), expected); //$NON-NLS-1$
    }
}
