/*
 * Renders a value as JSON-like text through a pretty-printing AvroPrinter. The Avro schema guiding
 * the printing comes from the model schema when it is an Avro Schema. Otherwise it is the Avro
 * schema held by the MQL schema, or one converted from it. With no schema available, an error is
 * thrown.
 */
package org.talend.maplang.mql.datum.avro;

import org.apache.avro.Schema;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.MqlWriter;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.avro.AvroSchemaUtils;

public class AvroMqlWriter implements MqlWriter {

    private AvroPrinter printer;

    public AvroMqlWriter() {
        // Pretty mode makes the shared printer add newlines and indentation to every output.
        printer = new AvroPrinter(true);
    }

    /**
     * Print the Avro representation of the value.
     * 
     * @param datumContext
     * @param value
     * @param mqlSchema
     * @param modelSchema
     * @return the printed representation of the value.
     */
    @Override
    public String writeOutput(DatumContext datumContext, Object value, MqlSchema mqlSchema, Object modelSchema) {
        Schema schema = null;
        if (modelSchema != null && modelSchema instanceof Schema) {
            schema = (Schema) modelSchema;
        } else if (mqlSchema != null) {
            schema = mqlSchema.getSchema(Schema.class);
            if (schema == null) {
                schema = AvroSchemaUtils.toAvroSchema(mqlSchema, datumContext);
            }
        }
        if (schema != null) {
            return printer.print(value, schema);
        } else {
            throw new MqlDatumException(Messages.getMessage("AvroMqlWriter.missingOutputSchema"));
        }
    }

}
