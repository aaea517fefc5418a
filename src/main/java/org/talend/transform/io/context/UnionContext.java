package org.talend.transform.io.context;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxWriterState;

/**
 * Context of a union; the alternative index is -1 until an alternative is chosen.
 */
public class UnionContext extends StateContext {

    private int _alternativeIndex = -1;

    public UnionContext(Schema schema, SaxWriterState returnState, boolean started) {
        super(schema, returnState, started);
    }

    public int getAlternativeIndex() {
        return _alternativeIndex;
    }

    public void setAlternativeIndex(int alternativeIndex) {
        _alternativeIndex = alternativeIndex;
    }
}
