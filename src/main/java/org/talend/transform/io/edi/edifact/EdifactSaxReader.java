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

/**
 * Reads EDIFACT through the shared SAX base. Date-time elements with a qualifier are emitted as
 * converted text instead of the raw value.
 */
public class EdifactSaxReader extends EdiSaxReaderBase {

    private final EdifactConfiguration _config;

    public EdifactSaxReader(Schema rootSchema, EdifactConfiguration config) {
        super(rootSchema, config);
        _config = config;
    }

    @Override
    public EdiParser createParser() {
        return new EdifactParser(_config.getLoop(), new EdifactLexer(_config));
    }

    @Override
    public void setSimpleElementValue(EdiSimpleElement element, String value) {
        // Any failure counts as a conversion problem: a non-numeric qualifier, an unsupported
        // code or an unparsable value. A warning is reported and nothing is emitted for the element.
        try {
            if (element instanceof EdiDateTimeElement) {
                String format = getQualifierValue(element);
                if (format != null) {
                    saxCharacters(element, EdifactDateConverter.asLocalDateTimeString(value, Integer.parseInt(format)));
                    return;
                }
            }
        } catch (Exception e) {
            // conversion failed: report a warning for the raw value
            convertionWarning(element, value, e);
            return;
        }
        // Reached for other elements, or when no qualifier was found. The value is passed on as
        // read.
        super.setSimpleElementValue(element, value);
    }

    private String getQualifierValue(EdiSimpleElement element) {
        // the format qualifier is read from the third component of the
        // composite element found at the computed index.
        if (element.getSequenceId() == -1) {
            return null;
        }
        // Looks at the element one before the position computed from this element's sequence id. A
        // position past the end of the segment means there is no qualifier.
        int index = sequenceIdToIndex(element.getSequenceId()) - 1;
        if (index >= getParsedSegment().getElements().size()) {
            return null;
        }
        EdiParsedEntity entity = getParsedSegment().getElements().get(index);
        if (entity instanceof EdiParsedSegment.EdiParsedCompositeElement dtm) {
            if (dtm.getComponents().size() < 3) {
                return null;
            }
            return ((EdiParsedSegment.EdiParsedSimpleElement) dtm.getComponents().get(2)).getValue();
        }
        return null;
    }

}
