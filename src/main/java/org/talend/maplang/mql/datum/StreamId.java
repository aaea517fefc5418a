package org.talend.maplang.mql.datum;

import java.util.Objects;

/**
 * Identifies one stream of a query (a from, unnest or join source) by its index among its
 * siblings and the id of the enclosing stream. Two ids are equal when their index chains are.
 */
public class StreamId {

    private int index;

    private StreamId parent;

    public StreamId(int index) {
        this(index, null);
    }

    public StreamId(int index, StreamId parent) {
        this.index = index;
        this.parent = parent;
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, parent);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        StreamId other = (StreamId) obj;
        return index == other.index && Objects.equals(parent, other.parent);
    }

    /**
     * The index chain from the outermost stream, e.g. "0.1".
     */
    @Override
    public String toString() {
        return parent != null ? parent + "." + index : String.valueOf(index);
    }
}
