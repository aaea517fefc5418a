package org.talend.trr.runtime.function;

/**
 * Returns whether a date lands on a given day of the month or not.
 */
public class IsOnDayOfMonth extends IsInFromDateTime {

    public IsOnDayOfMonth() {
        // No names file, so only numeric expected values can match.
        super("Day");
    }

    @Override
    public String getName() {
        return "isOnDayOfMonth";
    }

}
