/*
 * Singly linked list of array indexes, one node per written index, with the first node holding the
 * first index. New nodes are appended at the tail by recursion. Length, hashing, equality and
 * printing walk the whole chain from the node they are called on.
 */
package org.talend.maplang.mql.parser.model.internal;

/**
 * Chain of array indexes written after a sub-query: "(query)[1][0]" gives 1 then 0.
 */
public class ArrayIndex {

    private final int index;

    private ArrayIndex nextArrayIndex;

    public ArrayIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public boolean hasNextArrayIndex() {
        return nextArrayIndex != null;
    }

    public ArrayIndex getNextArrayIndex() {
        return nextArrayIndex;
    }

    /**
     * @return the number of indexes of the chain: 2 for "[1][0]"
     */
    public int getDimension() {
        // The count is recursive, so its cost grows with the length of the chain.
        return 1 + (nextArrayIndex != null ? nextArrayIndex.getDimension() : 0);
    }

    /**
     * Appends the index at the end of the chain.
     */
    public void setNextArrayIndex(int index) {
        // Walks to the tail recursively. On [1][0], setNextArrayIndex(2) passes down to the [0]
        // node, which has no next, and the chain becomes [1][0][2].
        if (nextArrayIndex == null) {
            nextArrayIndex = new ArrayIndex(index);
        } else {
            nextArrayIndex.setNextArrayIndex(index);
        }
    }

    @Override
    public int hashCode() {
        // The tail's hash is folded in. For [1][0], the tail [0] hashes to 31 * 0 + 0 = 0, so the
        // whole chain gives 31 * 1 + 0 = 31.
        return 31 * index + ((nextArrayIndex == null) ? 0 : nextArrayIndex.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ArrayIndex other = (ArrayIndex) obj;
        if (index != other.index)
            return false;
        return nextArrayIndex == null ? other.nextArrayIndex == null : nextArrayIndex.equals(other.nextArrayIndex);
    }

    @Override
    public String toString() {
        return "[" + index + "]" + (nextArrayIndex != null ? nextArrayIndex.toString() : "");
    }

}
