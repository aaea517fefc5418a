/*
 * A dimension level on the writer's context stack, always marked started, so it has its own
 * element.
 */
package org.talend.transform.io.context;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxWriterState;

/**
 * Context of a dimension being written.
 */
public class DimensionContext extends StateContext {

    public DimensionContext(Schema schema, SaxWriterState returnState) {
        super(schema, returnState, true);
    }
}
