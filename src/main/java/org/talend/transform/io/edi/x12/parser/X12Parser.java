package org.talend.transform.io.edi.x12.parser;

import org.talend.transform.io.edi.model.EdiLoop;
import org.talend.transform.io.edi.parser.EdiParser;

/**
 * X12 parser: element sequence numbers are the element positions (ISA13 has sequence number 13).
 */
public class X12Parser extends EdiParser {

    public X12Parser(EdiLoop mainLoop, X12Lexer lexer) {
        super(mainLoop, lexer);
    }

    @Override
    public int sequenceIdToIndex(int sequenceId) {
        return sequenceId - 1;
    }
}
