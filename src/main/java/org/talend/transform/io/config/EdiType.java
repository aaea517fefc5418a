package org.talend.transform.io.config;

/**
 * The EDI standards; the names equal Representation constants.
 */
public enum EdiType {
    X12, EDIFACT
}
