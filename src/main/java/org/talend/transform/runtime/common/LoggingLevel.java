package org.talend.transform.runtime.common;

/**
 * Logging levels of a map execution, from no logging to the finest detail.
 *
 */
public enum LoggingLevel {

    /**
     * No logging.
     */
    NONE,

    /**
     * Errors only.
     */
    ERROR,

    /**
     * Errors and warnings.
     */
    WARNING,

    /**
     * Errors, warnings and information.
     */
    INFO,

    /**
     * Everything, including details.
     */
    FINE;

    /**
     * Obtain the level named by a string, ignoring case, e.g. "none", "ERROR", "Warning", "info" or
     * "fine". A null or blank string gives {@link #NONE}.
     *
     * @param level name of the level
     * @return the logging level
     * @throws IllegalArgumentException if the name is not one of the levels
     */
    public static LoggingLevel toLoggingLevel(String level) {

        if (level == null || level.trim().isEmpty()) {
            return NONE;
        }
        for (final LoggingLevel loggingLevel : values()) {
            if (loggingLevel.name().equalsIgnoreCase(level.trim())) {
                return loggingLevel;
            }
        }

        throw new IllegalArgumentException("Unknown logging level " + level);
    }
}
