/*
 * Holds shared date formatters and maps unit labels to date-time field kinds. DATE_TIME_FORMATTER
 * reads a dash-separated date with optional time, millis and offset, and fills any absent field
 * with zero, so a bare date parses as midnight at offset zero. DATE_FORMATTER accepts slash, dash
 * or compact dates. DateTimeConstantType.getType turns a label into one of its constants.
 */
package org.talend.maplang.el.interpreter;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Arrays;

public class ExprInterpreterConstants {
    /**
     * Date time formatter used to parse various formats of date time
     */
    public static final DateTimeFormatter DATE_TIME_FORMATTER = new DateTimeFormatterBuilder()
            .appendPattern("uuuu-MM-dd['T'HH:mm:ss][.SSS][xxx][xx][X]")
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
            .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
            .parseDefaulting(ChronoField.NANO_OF_SECOND, 0)
            .parseDefaulting(ChronoField.OFFSET_SECONDS, 0)
            .toFormatter();

    /**
     * Date formatter used to parse various formats of date
     */
    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("[yyyy/MM/dd][yyyy-MM-dd][yyyyMMdd]");

    public enum DateTimeConstantType {
        DATE("Date"),
        DAY("Days", "Day", "Day of Month", "d"),
        DAY_OF_YEAR("Day of Year", "D"),
        DAY_OF_WEEK("Day of Week", "e", "E"),
        HOUR("Hour", "Hours", "H"),
        MILLISECOND("Millisecond", "Milliseconds", "A"),
        MINUTE("Minute", "Minutes", "m"),
        MONTH("Month", "Months", "M", "L"),
        SECOND("Second", "Seconds", "s"),
        TIME("Time"),
        TIMEZONE("TimeZone", "V", "z"),
        WEEK("Weeks", "Week", "W"),
        WEEK_OF_YEAR("Week of Year", "w"),
        YEAR("Year", "Years", "Y", "u"),
        EPOCHSECOND("EpochSecond", "EpochSeconds", "Epoch");

        private String[] values;

        DateTimeConstantType(String... value) {
            this.values = value;
        }

        /**
         * Returns the first constant, in declaration order, that has a matching label, or null
         * when none matches. An empty string skips both loops and gives null, and a null value
         * fails on length(). For example, "hours" gives HOUR, "M" gives MONTH and "m" gives
         * MINUTE.
         */
        public static DateTimeConstantType getType(String value) {
            if (value.length() > 1) {
                for (DateTimeConstantType valueType : values()) {
                    boolean contains = Arrays.stream(valueType.values).anyMatch(value::equalsIgnoreCase);
                    if (contains) return valueType;
                }
            } else if (value.length() == 1) {
                for (DateTimeConstantType valueType : values()) {
                    boolean contains = Arrays.stream(valueType.values).anyMatch(value::equals);
                    if (contains) return valueType;
                }
            }
            return null;
        }
    }
}
