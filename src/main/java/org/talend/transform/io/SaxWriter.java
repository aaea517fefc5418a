package org.talend.transform.io;

import org.xml.sax.ContentHandler;

/**
 * A format writer fed with SAX events. Problems found while writing are reported to the error
 * handler set on it.
 */
public interface SaxWriter extends ContentHandler {

    void setErrorHandler(SaxWriterErrorHandler handler);

    SaxWriterErrorHandler getErrorHandler();

    /**
     * The configuration of the representation written, or null when the writer has none.
     */
    default RepConfiguration getRepConfiguration() {
        return null;
    }

    /**
     * True for the marker attributes that readers and maps add for the writers' own use
     * ("__talendQualFieldPos" and every name starting with "__osdt"); they are never written out.
     */
    default boolean isInternalXmlAttribute(String localName) {
        return localName != null
                && (localName.equals("__talendQualFieldPos") || localName.startsWith("__osdt"));
    }
}
