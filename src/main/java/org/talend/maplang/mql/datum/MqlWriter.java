/*
 * Turns an output value into a string using its MQL schema and the output schema.
 */
package org.talend.maplang.mql.datum;

import org.talend.maplang.mql.schema.MqlSchema;

public interface MqlWriter {

    public String writeOutput(DatumContext datumContext, Object outputValue, MqlSchema outputMqlSchema, Object outputSchema);
}
