/*
 * Produces the root datum of a named input, either by reading an InputStream in the given encoding
 * or from a domain object already built, using both schemas.
 */
package org.talend.maplang.mql.datum;

import java.io.InputStream;

import org.talend.maplang.mql.schema.MqlSchema;

public interface MqlReader {

    public MqlDatum readInput(DatumContext datumContext, String inputName, InputStream inputStream, String encoding, MqlSchema inputMqlSchema, Object inputSchema);

    public MqlDatum readInput(DatumContext datumContext, String inputName, Object inputDatumObject, MqlSchema inputMqlSchema, Object inputSchema);
}
