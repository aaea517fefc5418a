/*
 * Wraps an error message in an ErrorValue and exposes that wrapper as the datum's value, so code
 * holding only a raw value can still recognise an error through isErrorValue and read it with
 * getError.
 */
package org.talend.maplang.mql.datum.impl;

import org.talend.maplang.mql.datum.MqlDatum;

public class ErrorDatum extends InternalDatum {

    private ErrorValue value;

    public static boolean isErrorValue(Object value) {
        return value instanceof ErrorValue;
    }

    /**
     * Precondition: value must be an ErrorValue, so check it with isErrorValue first. Any other
     * object makes the cast throw ClassCastException.
     */
    public static String getError(Object value) {
        return ((ErrorValue) value).getError();
    }

    public static boolean isErrorDatum(MqlDatum datum) {
        return datum instanceof ErrorDatum;
    }

    public static ErrorValue errorValue(String error) {
        return new ErrorValue(error);
    }

    public ErrorDatum(String error) {
        super("errorDatum");
        this.value = new ErrorValue(error);
    }

    public String getError() {
        return value.getError();
    }

    @Override
    public Object getValue() {
        // Returns the ErrorValue wrapper rather than the message string, so comparing the result
        // to a String never matches.
        return this.value;
    }

    public static class ErrorValue {

        private String error;

        public ErrorValue(String error) {
            this.error = error;
        }

        public String getError() {
            return this.error;
        }

        @Override
        public String toString() {
            // The prefix makes an error stand out when the value is printed; a null message prints
            // as "ERROR: null".
            return "ERROR: " + error;
        }
    }

}
