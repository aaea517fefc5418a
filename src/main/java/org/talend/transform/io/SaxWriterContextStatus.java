package org.talend.transform.io;

/**
 * Gives a text describing where a writer is, to be put in error messages.
 */
public interface SaxWriterContextStatus {

    String reportStatus();
}
