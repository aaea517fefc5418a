/*
 * A primitive level on the writer's context stack, always marked started, so it has its own
 * element.
 */
package org.talend.transform.io.context;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxWriterState;

/**
 * Context of a primitive being written.
 */
public class PrimitiveContext extends StateContext {

    public PrimitiveContext(Schema schema, SaxWriterState returnState) {
        super(schema, returnState, true);
    }
}
