/*
 * Units in which a number can encode a date or a time of day.
 */
package org.talend.trr.runtime.converter;

public enum ValueFormat {
    DAYS_SINCE_EPOCH,
    MILLIS_SINCE_EPOCH,
    MILLIS_SINCE_DAYS_START,
    SECONDS_SINCE_DAYS_START
}
