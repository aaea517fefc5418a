/*
 * Holds a begin and an end Location, for instance the span of a parse error, and can merge two
 * spans into one. The locations can only be null after the no-argument constructor, because the
 * constructors and setters that take locations reject null.
 */
package org.talend.maplang.el.parser;

import java.util.Objects;

/**
 * Used to store (error from parser) begin and end location
 *
 */

public class Range {

    private Location beginLocation;

    private Location endLocation;

    /**
     * Leaves both locations null, so hasBeginLocation, hasEndLocation and isValid return false
     * until the setters are called.
     */
    public Range() {

    }

    public Range(int beginLine, int beginColumn, int endLine, int endColumn) {
        this(new Location(beginLine, beginColumn), new Location(endLine, endColumn));
    }

    public Range(Location begin, Location end) {
        setBeginLocation(begin);
        setEndLocation(end);
    }

    /**
     * Sets the begin location
     *
     */
    public void setBeginLocation(Location begin) {
        // Throws NullPointerException on null, so a range never loses a location once it has one.
        this.beginLocation = Objects.requireNonNull(begin);
    }

    /**
     * This method returns the begin location
     *
     * @return the begin location
     */
    public Location getBeginLocation() {
        return beginLocation;
    }

    /**
     * Sets the end location
     *
     */
    public void setEndLocation(Location end) {
        this.endLocation = Objects.requireNonNull(end);
    }

    /**
     * This method returns the end location
     *
     * @return the end location
     */
    public Location getEndLocation() {
        return endLocation;
    }

    public boolean hasBeginLocation() {
        return beginLocation != null;
    }

    public boolean hasEndLocation() {
        return endLocation != null;
    }

    /**
     * Requires both locations to be present and each to report itself valid, which holds a
     * null-safe check that the has methods alone do not give.
     */
    public boolean isValid() {
        return beginLocation != null && beginLocation.isValid() && endLocation != null && endLocation.isValid();
    }

    /**
     * A new range with the same begin and end locations (locations are immutable).
     */
    public Range copy() {
        // Copies the fields directly, not through the setters, so copying a range whose locations
        // are still null works without throwing.
        Range range = new Range();
        range.beginLocation = beginLocation;
        range.endLocation = endLocation;
        return range;
    }

    /**
     * The result spans from whichever begin Location.min picks to whichever end Location.max
     * picks, so it covers both inputs even when they overlap or are far apart.
     */
    public static Range merge(Range range1, Range range2) {
        final Location minLoc = Location.min(range1.getBeginLocation(), range2.getBeginLocation());
        final Location maxLoc = Location.max(range1.getEndLocation(), range2.getEndLocation());
        return new Range(minLoc, maxLoc);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null locations hash as 0, so a range built with the no-argument constructor still hashes
        // without error.
        result = prime * result + ((beginLocation == null) ? 0 : beginLocation.hashCode());
        result = prime * result + ((endLocation == null) ? 0 : endLocation.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Range other = (Range) obj;
        // Two null begin locations count as equal, matching hashCode, which treats null as 0.
        if (beginLocation == null) {
            if (other.beginLocation != null) {
                return false;
            }
        } else if (!beginLocation.equals(other.beginLocation)) {
            return false;
        }
        if (endLocation == null) {
            if (other.endLocation != null) {
                return false;
            }
        } else if (!endLocation.equals(other.endLocation)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Range [begin=" + beginLocation + ", end=" + endLocation + "]";
    }

}
