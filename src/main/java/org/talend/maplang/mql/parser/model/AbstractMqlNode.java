package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.Location;
import org.talend.maplang.el.parser.Range;

/**
 * Base of the query model nodes: a node with the range of its text in the parsed content. The range
 * takes no part in equality.
 */
public abstract class AbstractMqlNode implements MqlNode {

    /** range in the parsed content, null when unknown */
    private Range range;

    /**
     * @param start begin column
     * @param end end column
     * @param startLine begin line
     * @param endLine end line
     */
    @Override
    public void setRange(int start, int end, int startLine, int endLine) {
        this.range = new Range(new Location(startLine, start), new Location(endLine, end));
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public boolean hasRange() {
        return range != null;
    }

}
