package org.talend.transform.io.edi.edifact.parser;

import org.talend.transform.io.edi.model.EdiLoop;
import org.talend.transform.io.edi.parser.EdiParser;

/**
 * EDIFACT parser: element sequence numbers count in tens (the first element has 10).
 */
public class EdifactParser extends EdiParser {

    public EdifactParser(EdiLoop mainLoop, EdifactLexer lexer) {
        super(mainLoop, lexer);
    }

    @Override
    public int sequenceIdToIndex(int sequenceId) {
        return sequenceId / 10 - 1;
    }
}
