package org.talend.transform.runtime.common;

/**
 * Severity levels of log entries for status items.
 *
 */
public enum SeverityLevel {


    /**
     * All is okay.
     */
    OK(0),


    /**
     * Informational-level message.
     */
    INFO(0x01),


    /**
     * Warning message about something uncommon, but recoverable. This may already
     * be logged using standard Java utility logging.
     */
    WARN(0x02),


    /**
     * Error condition, not fatal. May already be logged using standard Java utility
     * logging. For HL7 parsing, an error message might indicate a field had to
     * be truncated to fit a maximum length. For CSV parsing, an error message might
     * indicate that a particular column could not be parsed and so was left blank.
     */
    ERROR(0x4),


    /**
     * Fatal condition indicates an I/O error occurred, an input source is invalid,
     * or some illegal processing path was reached. Generally, this indicates a
     * major condition preventing processing, or a serious logic error within Talend
     * itself. This cannot be recovered from and so processing usually stops. A 
     * condition of this level is usually logged using standard Java utility 
     * logging.
     */
    FATAL(0x40),


    /**
     * Maximum value that can be used for temporary hierarchical purposes. For example,
     * this can be used as a proxy for the current maximum when determining whether an
     * entire sub-hierarchy contains warnings.
     */
    HIGHEST(0xFF);


    /**
     * Comparisons use declaration order (ordinal), not these codes, so constants must stay
     * declared from least to most severe. The codes are the serialized form and are not
     * contiguous: 0, 1, 2, 4, 0x40, 0xFF.
     */
    private final int _value;


    private SeverityLevel(int value) {

        _value = value;
    }


    /**
     * Get the value of this object that is to be used for serialization.
     *
     * @return serializable value for this element
     */
    public int getNumValue() { return _value; }


    /**
     * Performs a numeric comparison of the severity levels of this and another
     * severity level. The current object must have a lesser severity than the
     * comparison value to be true (e.g., {@link SeverityLevel#INFO} is 
     * less than {@link SeverityLevel#WARN}).
     *
     * @param other other object to perform comparison with
     * @return <code>true</code> iff curent comparison object
     *   has a numerically lesser status code than otherwise
     */
    public boolean isLessThan(SeverityLevel other) {

        // HIGHEST ranks above FATAL, so it can act as an upper bound when searching for the worst
        // level in a hierarchy.
        return ordinal() < other.ordinal();
    }


    /**
     * Performs a numeric comparison of the severity levels of this and another
     * severity level. The current object must have a lesser or equal code than 
     * the comparison value to be true (e.g., {@link SeverityLevel#ERROR} equals 
     * {@link SeverityLevel#ERROR}).
     *
     * @param other other object to perform comparison with
     * @return <code>true</code> iff curent comparison object
     *   has a numerically lesser or equal status code than otherwise
     */
    public boolean isLessOrEqualsTo(SeverityLevel other) {

        // Equal levels satisfy this and isGreaterOrEqualsTo, but neither isLessThan nor
        // isGreaterThan.
        return ordinal() <= other.ordinal();
    }


    /**
     * Performs a numeric comparison of the severity levels of this and another
     * severity level. The current object must have a greater severity than the
     * comparison value to be true.
     *
     * @param other other object to perform comparison with
     * @return <code>true</code> iff curent comparison object
     *   has a numerically greater status code than otherwise
     */
    public boolean isGreaterThan(SeverityLevel other) {

        return ordinal() > other.ordinal();
    }


    /**
     * Performs a numeric comparison of the severity levels of this and another
     * severity level. The current object must have a greater or equal code than 
     * the comparison value to be true (e.g., {@link SeverityLevel#ERROR} equals 
     * {@link SeverityLevel#ERROR}).
     *
     * @param other other object to perform comparison with
     * @return <code>true</code> iff curent comparison object
     *   has a numerically greater or equal status code than otherwise
     */
    public boolean isGreaterOrEqualsTo(SeverityLevel other) {

        return ordinal() >= other.ordinal();
    }


    /**
     * Performs a numeric comparison of the severity level of this and another
     * severity level. The current object must have a lesser severity than the
     * comparison value to be true.
     *
     * @param oldStatus numeric representation of status to perform comparison with
     * @return <code>true</code> iff curent comparison object
     *   has a numerically lesser status code than otherwise
     */
    public boolean isLessThan(int oldStatus) {

        // The int overloads first convert the code to a constant. A code that matches none of the
        // six, such as 3 or 8, throws IllegalArgumentException instead of being compared
        // numerically.
        return isLessThan(toSeverityLevel(oldStatus));
    }

    /**
     * Performs a numeric comparison of the severity levels of this and another
     * severity level. The current object must have a lesser or equal code than 
     * the comparison value to be true (e.g., {@link SeverityLevel#ERROR} equals 
     * {@link SeverityLevel#ERROR}).
     *
     * @param oldStatus numeric representation of status to perform comparison with
     * @return <code>true</code> iff curent comparison object
     *   has a numerically lesser or equal status code than otherwise
     */
    public boolean isLessOrEqualsTo(int oldStatus) {

        return isLessOrEqualsTo(toSeverityLevel(oldStatus));
    }


    /**
     * Performs a numeric comparison of the severity levels of this and another
     * severity level. The current object must have a greater severity than the
     * comparison value to be true.
     *
     * @param oldStatus numeric representation of status to perform comparison with
     * @return <code>true</code> iff curent comparison object
     *   has a numerically greater status code than otherwise
     */
    public boolean isGreaterThan(int oldStatus) {

        // Example: ERROR.isGreaterThan(2) is true because code 2 is WARN, which is declared before
        // ERROR.
        return isGreaterThan(toSeverityLevel(oldStatus));
    }


    /**
     * Performs a numeric comparison of the severity levels of this and another
     * severity level. The current object must have a greater or equal code than 
     * the comparison value to be true (e.g., {@link SeverityLevel#ERROR} equals 
     * {@link SeverityLevel#ERROR}).
     *
     * @param oldStatus numeric representation of status to perform comparison with
     * @return <code>true</code> iff curent comparison object
     *   has a numerically greater or equal status code than otherwise
     */
    public boolean isGreaterOrEqualsTo(int oldStatus) {

        return isGreaterOrEqualsTo(toSeverityLevel(oldStatus));
    }


    /**
     * Determine whether the current severity level can be considered
     * a general success.
     *
     * @return <code>true</code> iff current severity is either
     *   {@link SeverityLevel#OK OK} or {@link SeverityLevel#INFO INFO}
     */
    public boolean isOK() {

        // Only OK and INFO count as success; WARN and every later level do not.
        return equals(INFO) || equals(OK);
    }


    /**
     * Obtain {@link SeverityLevel SeverityLevel} object from old integer code.
     *
     * @param oldSeverity old code for severity level 
     * @return actual severity level object
     * @throws IllegalArgumentException if <code>oldSeverity</code> code is unknown
     */
    public static SeverityLevel toSeverityLevel(int oldSeverity) {

        // Linear scan over the six constants, returning only an exact code match.
        for (final SeverityLevel severity : values()) {
            if (severity.getNumValue() == oldSeverity) {
                return severity;
            }
        }

        throw new IllegalArgumentException("Unknown severity " + oldSeverity);
    }

}
