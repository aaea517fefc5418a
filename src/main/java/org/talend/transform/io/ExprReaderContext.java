package org.talend.transform.io;

import java.util.Map;

/**
 * The operands a reader has found so far, handed to the schema expression interpreter before each
 * evaluation. Keys are avro locations.
 */
public interface ExprReaderContext {

    /**
     * The values of the operands read so far.
     */
    Map<String, Object> getOperandValues();

    /**
     * The offsets of the operands read so far.
     */
    Map<String, Object> getOperandOffsets();
}
