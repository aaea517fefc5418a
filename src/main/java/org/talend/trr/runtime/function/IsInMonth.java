package org.talend.trr.runtime.function;

/**
 * Returns whether a date lands on a given month or not.
 */
public class IsInMonth extends IsInFromDateTime {

    public IsInMonth() {
        // Names come from months.csv; numbers are matched against the Month part.
        super("months.csv","Month");
    }

    @Override
    public String getName() {
        return "isInMonth";
    }

}
