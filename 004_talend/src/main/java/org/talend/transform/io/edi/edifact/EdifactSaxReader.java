/*
 * Extends the shared EDI SAX reader for EDIFACT input. It builds an EDIFACT parser and lexer from
 * the configuration. For date-time elements, it rewrites the raw value as a local date-time
 * string, using a format code read from the same parsed segment. Other simple elements, and
 * date-time elements with no format code, go to the base class unchanged. If the conversion fails,
 * a warning is raised and the base handling is skipped.
 */
package org.talend.transform.io.edi.edifact;

import org.apache.avro.Schema;
import org.talend.transform.io.edi.EdiSaxReaderBase;
import org.talend.transform.io.edi.edifact.parser.EdifactLexer;
import org.talend.transform.io.edi.edifact.parser.EdifactParser;
import org.talend.transform.io.edi.model.EdiDateTimeElement;
import org.talend.transform.io.edi.model.EdiSimpleElement;
import org.talend.transform.io.edi.parser.EdiParsedEntity;
import org.talend.transform.io.edi.parser.EdiParsedSegment;
import org.talend.transform.io.edi.parser.EdiParser;

public class EdifactSaxReader extends EdiSaxReaderBase {

    private final EdifactConfiguration _config;

    public EdifactSaxReader(Schema schema, EdifactConfiguration config) {
        super(schema, config);
        _config = config;
    }

    @Override
    public EdiParser createParser() {
        return new EdifactParser(_config.getLoop(), new EdifactLexer(_config));
    }

    @Override
    public void setSimpleElementValue(EdiSimpleElement element, String value) {

        try {
            if (element instanceof EdiDateTimeElement) {
                // The format code is the third component of the composite element found by
                // getQualifierValue; a null here sends the value to the base class as is.
                String format = getQualifierValue(element);
                if (format != null) {
                    // A non-numeric format code makes parseInt throw. That exception, and any from
                    // the converter or from getQualifierValue, lands in the catch below.
                    saxCharacters(element, EdifactDateConverter.asLocalDateTimeString(value, Integer.parseInt(format)));
                    return;
                }
            }
        } catch (Exception e) {
            convertionWarning(element, value, e);
            return;
        }

        super.setSimpleElementValue(element, value);

    }
    
    private String getQualifierValue(EdiSimpleElement element) {
        // A sequence id of -1 gives no position to look up, so no format code can be found.
        if (element.getSequenceId() == -1) {
            return null;
        }
        // The lookup uses the entry one below the index that sequenceIdToIndex gives for this
        // element's sequence id.
        int index = sequenceIdToIndex(element.getSequenceId()) - 1;
        if (index >= getParsedSegment().getElements().size()) {
            return null;
        }
        EdiParsedEntity next = getParsedSegment().getElements().get(index);
        if (next instanceof EdiParsedSegment.EdiParsedCompositeElement) {
            EdiParsedSegment.EdiParsedCompositeElement dtm = (EdiParsedSegment.EdiParsedCompositeElement)next;
            // With fewer than three components the composite has no third component to read, so no
            // format code is returned.
            if (dtm.getComponents().size() < 3) {
                return null;
            }
            return ((EdiParsedSegment.EdiParsedSimpleElement)dtm.getComponents().get(2)).getValue();
        }
        return null;
    }
}
