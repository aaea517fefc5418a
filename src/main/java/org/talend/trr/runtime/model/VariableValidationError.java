/*
 * Reasons a variable validation can fail, carried by a failed VariableValidationResult.
 */
package org.talend.trr.runtime.model;

public enum VariableValidationError {
    NO_PARAMETER_PROVIDED,
    MISSING_MAPPED_VARIABLE,
    TOO_MANY_MAPPING,
    VARIABLE_MAPPED_TWICE
}
