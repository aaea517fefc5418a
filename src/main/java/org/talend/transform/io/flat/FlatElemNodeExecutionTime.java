package org.talend.transform.io.flat;

/**
 * The parse-time state of one {@link FlatElemNode}, kept by the reader apart from the node, which
 * belongs to the (shared) configuration.
 */
public class FlatElemNodeExecutionTime {

    /** Characters read so far for the current occurrence. */
    public int _currentSize;

    /** Occurrence number of the current repetition, from 1. */
    public int _currentLoopCount;

    /** Number of occurrences given by the loop count expression, -1 if none. */
    public int _overrideLoopCount = -1;
}
