/*
 * Enumerates the two parameter kinds, COLUMN and VAL.
 */
package org.talend.trr.runtime.model;

public enum ParameterType {
    COLUMN,
    VAL
}
