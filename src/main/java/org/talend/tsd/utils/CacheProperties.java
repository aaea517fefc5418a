/*
 * Mutable settings of a cache size and an idle expiration, set through setters when bound from
 * properties. Equality and hash compare the size and the nested duration by value, so two default
 * instances are equal.
 */
package org.talend.tsd.utils;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Size and idle expiration of a cache, bound as {@code size}, {@code expiration.duration} and
 * {@code expiration.unit}. By default 10 entries, each kept one hour after its last use.
 */
public class CacheProperties {

    private long size = 10;

    /**
     * Created eagerly, so getExpiration returns the one-hour default unless setExpiration replaces
     * it, possibly with null.
     */
    private DurationProperty expiration = new DurationProperty();

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public DurationProperty getExpiration() {
        return expiration;
    }

    public void setExpiration(DurationProperty expiration) {
        this.expiration = expiration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        CacheProperties that = (CacheProperties) o;
        // Objects.equals also covers an expiration that was set to null.
        return size == that.size && Objects.equals(expiration, that.expiration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(size, expiration);
    }

    @Override
    public String toString() {
        return "CacheProperties{size=" + size + ", expiration=" + expiration + '}';
    }

    /**
     * A duration in a time unit.
     */
    public static class DurationProperty {

        private long duration = 1;

        /**
         * Compared with == in equals, since each enum constant is a single instance.
         */
        private TimeUnit unit = TimeUnit.HOURS;

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public TimeUnit getUnit() {
            return unit;
        }

        public void setUnit(TimeUnit unit) {
            this.unit = unit;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            DurationProperty that = (DurationProperty) o;
            return duration == that.duration && unit == that.unit;
        }

        @Override
        public int hashCode() {
            return Objects.hash(duration, unit);
        }

        @Override
        public String toString() {
            // The default prints "1 HOURS", so a default CacheProperties prints
            // "CacheProperties{size=10, expiration=1 HOURS}".
            return duration + " " + unit;
        }
    }
}
