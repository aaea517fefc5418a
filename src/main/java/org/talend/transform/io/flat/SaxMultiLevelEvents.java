package org.talend.transform.io.flat;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Receives the start and end of elements from a {@link SaxMultiLevelDelegate}.
 */
public interface SaxMultiLevelEvents {

    void doStartElem(FlatElemNode delimElem) throws IOException, SAXException;

    void doEndElem(FlatElemNode delimElem) throws IOException, SAXException;
}
