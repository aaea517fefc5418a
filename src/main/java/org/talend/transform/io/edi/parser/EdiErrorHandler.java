package org.talend.transform.io.edi.parser;

/**
 * Receives the problems found while parsing EDI input, with the identifying path of the model
 * entity concerned, an error number and the position.
 */
public interface EdiErrorHandler {

    void warning(String message, String identifyingPath, int errorNum, EdiLocator location);

    void error(String message, String identifyingPath, int errorNum, EdiLocator location);
}
