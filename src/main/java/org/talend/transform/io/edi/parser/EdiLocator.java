package org.talend.transform.io.edi.parser;

import org.xml.sax.Locator;

/**
 * Position in an EDI input: character offset, line and column (long values, the int getters of
 * {@link Locator} are capped), with the system and public ids.
 */
public interface EdiLocator extends Locator {

    long getLongLine();

    long getLongColumn();

    void setLongLine(long line);

    void setLongColumn(long column);

    long getOffset();

    void setOffset(long offset);

    void setSystemId(String systemId);

    void setPublicId(String publicId);

    /**
     * The position as text, e.g. "line 3, column 12, offset 140".
     */
    String asString();
}
