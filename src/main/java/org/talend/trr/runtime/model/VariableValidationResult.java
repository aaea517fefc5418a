/*
 * Immutable outcome of a variable validation, built only through success() or failure(error), and
 * turned into an exception by onErrorThrow.
 */
package org.talend.trr.runtime.model;

import java.util.function.Function;

public class VariableValidationResult {

    private final boolean isSuccess;
    private final VariableValidationError error;

    private VariableValidationResult(boolean isSuccess, VariableValidationError error) {
        this.isSuccess = isSuccess;
        this.error = error;
    }


    public static VariableValidationResult success() {
        return new VariableValidationResult(true, null);
    }

    public static VariableValidationResult failure(VariableValidationError error) {
        return new VariableValidationResult(false, error);
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    /**
     * Throws whatever the function builds from the stored error, but only on failure; on success
     * it does nothing, so the function is never called with the null error.
     */
    public <X extends Throwable> void onErrorThrow(Function<VariableValidationError, ? extends X> exceptionSupplier) throws X {
        if (!isSuccess) {
            throw exceptionSupplier.apply(error);
        }
    }
}
