package org.talend.trr.runtime.validation;

/**
 * The result of a validation rule on one row, or aggregated over several.
 */
public enum ValidationResult {
    /** The rule returned true. */
    VALID,
    /** The rule returned false. */
    INVALID,
    /** The rule returned nothing. */
    NOT_APPLICABLE,
    /** The rule could not be evaluated. */
    NOT_EXECUTABLE,
    /** No row was evaluated. */
    NO_RESULT
}
