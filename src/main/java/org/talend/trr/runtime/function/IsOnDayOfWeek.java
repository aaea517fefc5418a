package org.talend.trr.runtime.function;

/**
 * Returns whether a date lands on a given day of the week or not.
 */
public class IsOnDayOfWeek extends IsInFromDateTime {

    public IsOnDayOfWeek() {
        // Names in daysofweek.csv must follow the numbering of the Day of Week part.
        super("daysofweek.csv","Day of Week");
    }

    @Override
    public String getName() {
        return "isOnDayOfWeek";
    }

}
