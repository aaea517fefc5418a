/*
 * Read-only access to the four characters that split X12 segments, elements, components and
 * repetitions.
 */
package org.talend.transform.io.edi.x12.parser;

/**
 * The X12 delimiters.
 */
public interface X12Delimiters {

    char getSegmentTerminator();

    char getElementSeparator();

    char getComponentSeparator();

    char getRepetitionSeparator();
}
