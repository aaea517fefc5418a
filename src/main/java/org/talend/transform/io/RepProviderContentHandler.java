package org.talend.transform.io;

import org.xml.sax.ContentHandler;

/**
 * A content handler that can tell the configuration of the representation it currently writes.
 */
public interface RepProviderContentHandler extends ContentHandler {

    RepConfiguration getCurrentRepConfiguration();
}
