package org.talend.trr.runtime.function;

/**
 * Returns whether a date lands on a given year or not.
 */
public class IsInYear extends IsInFromDateTime {

    public IsInYear() {
        // Year only: no names file, so only numeric expected values can match.
        super("Year");
    }

    @Override
    public String getName() {
        return "isInYear";
    }

}
