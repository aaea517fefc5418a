package org.talend.trr.runtime.model;

/**
 * Data types that {@code isOfType} accepts besides the semantic categories of the dictionary.
 * Names are matched in upper case, so {@code isOfType(x, 'integer')} names INTEGER.
 */
public enum NativeType {
    STRING,
    INTEGER,
    DOUBLE,
    BOOLEAN,
    DATE
}
