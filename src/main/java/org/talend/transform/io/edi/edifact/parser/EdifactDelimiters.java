package org.talend.transform.io.edi.edifact.parser;

/**
 * The EDIFACT delimiters (service string advice, UNA).
 */
public interface EdifactDelimiters {

    char getSegmentTerminator();

    char getElementSeparator();

    char getComponentSeparator();

    char getRepetitionSeparator();

    char getReleaseChar();

    char getDecimalPoint();

    boolean isTrimInput();
}
