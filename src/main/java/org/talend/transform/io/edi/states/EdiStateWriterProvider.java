package org.talend.transform.io.edi.states;

import org.talend.transform.io.edi.states.EdiStates.SegmentState;

/**
 * Gives the writer of each state.
 */
public interface EdiStateWriterProvider {

    /**
     * The writer of the state, or null when nothing is written for it.
     */
    EdiStateWriter getWriter(SegmentState state);
}
