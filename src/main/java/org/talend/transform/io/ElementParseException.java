package org.talend.transform.io;

/**
 * Implemented by the parse exceptions of readers that know the element where the error happened.
 */
public interface ElementParseException {

    /**
     * The identifying path of the element in error.
     */
    String getIdentifyingPath();

    int getErrorNum();
}
