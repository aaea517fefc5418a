package org.talend.transform.io.context;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxWriterState;

/**
 * Context of a map being written.
 */
public class MapContext extends StateContext {

    public MapContext(Schema schema, SaxWriterState returnState) {
        super(schema, returnState, true);
    }
}
