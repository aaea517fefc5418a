package org.talend.transform.io.edi;

import org.talend.transform.io.SaxReader;
import org.talend.transform.io.edi.model.EdiCompositeElement;
import org.talend.transform.io.edi.model.EdiLoop;
import org.talend.transform.io.edi.model.EdiSegment;
import org.talend.transform.io.edi.model.EdiSimpleElement;
import org.talend.transform.io.edi.parser.EdiErrorHandler;
import org.talend.transform.io.edi.parser.EdiLocator;

/**
 * An EDI reader: the EDI parser reports the loops, segments and elements it recognises through
 * these callbacks, and the problems it finds through {@link EdiErrorHandler}.
 */
public interface EdiSaxReader extends SaxReader, EdiLocator, EdiErrorHandler {

    void startLoop(EdiLoop loop);

    void endLoop(EdiLoop loop);

    void startSegment(EdiSegment segment);

    void endSegment(EdiSegment segment);

    void startSimpleElement(EdiSimpleElement element);

    void setSimpleElementValue(EdiSimpleElement element, String value);

    void endSimpleElement(EdiSimpleElement element);

    void startCompositeElement(EdiCompositeElement composite);

    void endCompositeElement(EdiCompositeElement composite);
}
