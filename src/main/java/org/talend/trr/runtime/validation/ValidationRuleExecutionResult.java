/*
 * Collects one ValidationResult per executed row, in order, and reduces them to a single summary
 * result; each counter scans the whole list on every call.
 */
package org.talend.trr.runtime.validation;

import java.util.ArrayList;
import java.util.List;

import org.talend.trr.runtime.RuleExecutionResult;

/**
 * Holds the results of a validation rule execution.
 */
public class ValidationRuleExecutionResult implements RuleExecutionResult<ValidationResult> {

    private final List<ValidationResult> results;

    public ValidationRuleExecutionResult() {
        results = new ArrayList<>();
    }

    @Override
    public List<ValidationResult> getResults() {
        // A copy, so callers cannot change the recorded results.
        return new ArrayList<>(results);
    }

    @Override
    public ValidationResult aggregateResults() {
        // Precedence: all NOT_EXECUTABLE, all NOT_APPLICABLE or all NO_RESULT return that value;
        // otherwise any INVALID or NOT_EXECUTABLE gives INVALID, else VALID. For example, [VALID,
        // NOT_EXECUTABLE] gives INVALID and [VALID, NOT_APPLICABLE] gives VALID; an empty list
        // gives NO_RESULT.
        final int nbResults = results.size();
        if (nbResults > 0) {
            // Summarize rule analyze result
            if (getNbNE() == nbResults) {
                return ValidationResult.NOT_EXECUTABLE;
            }

            if (getNbNA() == nbResults) {
                return ValidationResult.NOT_APPLICABLE;
            }

            if (getNbNR() == nbResults) {
                return ValidationResult.NO_RESULT;
            }

            if (getNbInvalidValues() > 0 || getNbNE() > 0) {
                return ValidationResult.INVALID;
            }

            return ValidationResult.VALID;
        }
        return ValidationResult.NO_RESULT;
    }

    public long getNbValidValues() {
        return results.stream().filter(v -> v == ValidationResult.VALID).count();
    }

    public long getNbInvalidValues() {
        return results.stream().filter(v -> v == ValidationResult.INVALID).count();
    }

    public long getNbNA() {
        return results.stream().filter(v -> v == ValidationResult.NOT_APPLICABLE).count();
    }

    public long getNbNE() {
        return results.stream().filter(v -> v == ValidationResult.NOT_EXECUTABLE).count();
    }

    public long getNbNR() {
        return results.stream().filter(v -> v == ValidationResult.NO_RESULT).count();
    }

    public void addResult(ValidationResult result) {
        results.add(result);
    }

    public void init() {
        // Empties the list so the same instance can be reused for a new run.
        results.clear();
    }
}
