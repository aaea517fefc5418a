package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.Range;

/**
 * Model related exception
 * 
 *
 */
public class MqlModelException extends RuntimeException {

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    /** error range */
    private Range range;

    /**
     * Construction
     * 
     * @param message
     * @param cause
     */
    public MqlModelException(String message, Throwable cause) {
        // Keeps the cause. No range is set.
        super(message, cause);
    }

    /**
     * Construction
     * 
     * @param message
     * @param range
     */
    public MqlModelException(String message, Range range) {
        super(message);
        // Only this constructor sets a range. The others leave it null, so check hasRange before
        // using getRange.
        this.range = range;
    }

    /**
     * Construction
     * 
     * @param message
     */
    public MqlModelException(String message) {
        super(message);
    }

    /**
     * Get error range
     * 
     * @return error range
     */
    public Range getRange() {
        return range;
    }

    /**
     * Is a range available ?
     * 
     * @return <code>true</code> if a range is available
     */
    public boolean hasRange() {
        return range != null;
    }

}
