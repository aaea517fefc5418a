/*
 * Ranks severities from OK to FATAL and compares them by that rank.
 */
package org.talend.maplang.el.parser;

public enum SeverityLevel {
    /**
     * Declaration order is the rank, so reordering these constants changes every comparison below.
     */
    OK, INFO, WARN, ERROR, FATAL;

    public boolean isLessThan(SeverityLevel other) {
        return this.ordinal() < other.ordinal();
    }

    public boolean isLessOrEqualsTo(SeverityLevel other) {
        return this.ordinal() <= other.ordinal();
    }

    public boolean isGreaterThan(SeverityLevel other) {
        return this.ordinal() > other.ordinal();
    }

    public boolean isGreaterOrEqualsTo(SeverityLevel other) {
        return this.ordinal() >= other.ordinal();
    }

    /**
     * INFO counts as OK as well, so only WARN and above fail this check.
     */
    public boolean isOK() {
        return this.equals(OK) || this.equals(INFO);
    }

    public boolean isFatal() {
        return this.equals(FATAL);
    }

}
