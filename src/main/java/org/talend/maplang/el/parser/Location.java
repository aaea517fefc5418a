/*
 * Holds a fixed line and column pair and orders pairs by line first, then by column, so that min
 * and max can pick the earlier or later of two positions. Equality and hashing use both values.
 */
package org.talend.maplang.el.parser;

/**
 * A position in a DSL text: 1-based line and column.
 */
public class Location implements Comparable<Location> {

    private final int line;

    private final int column;

    public Location(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    /**
     * A location is valid when both its line and its column are at least 1.
     */
    public boolean isValid() {
        return line >= 1 && column >= 1;
    }

    /**
     * Orders by line, then by column.
     */
    @Override
    public int compareTo(Location other) {
        if (line != other.line) {
            return Integer.compare(line, other.line);
        }
        return Integer.compare(column, other.column);
    }

    public static Location min(Location location1, Location location2) {
        // When the two locations compare equal, min returns the first argument, and max does the
        // same.
        return location1.compareTo(location2) <= 0 ? location1 : location2;
    }

    public static Location max(Location location1, Location location2) {
        return location1.compareTo(location2) >= 0 ? location1 : location2;
    }

    @Override
    public int hashCode() {
        // For example, (2, 3) hashes to 65, and so does (1, 34), so two different locations can
        // share a hash.
        return 31 * line + column;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Because the classes are compared with getClass, an instance of a subclass never equals a
        // plain Location.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Location other = (Location) obj;
        return line == other.line && column == other.column;
    }

    @Override
    public String toString() {
        return "(" + line + ", " + column + ")";
    }
}
