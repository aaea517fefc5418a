/*
 * Turns Avro data into an MQL datum rooted at the input name. Both public readInput entry points
 * pass null for the source they lack and go to one private readInput. That method first resolves
 * the payload through getAvroPayload. A given object must already be a GenericContainer, while a
 * stream is decoded as an Avro data file. It then makes sure an MQL schema exists, deriving one
 * from an Avro model schema when none was passed, and wraps payload and schema in a
 * SingleMqlDatum.
 */
package org.talend.maplang.mql.datum.avro;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.MqlReader;
import org.talend.maplang.mql.datum.impl.SingleMqlDatum;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.avro.AvroSchemaUtils;

/**
 * Builds an MQL datum from Avro data, given either as an in-memory GenericContainer or as an Avro
 * data file stream. The datum is rooted at inputName.
 */
public class AvroMqlReader implements MqlReader {

    @Override
    public MqlDatum readInput(DatumContext datumContext, String inputName, InputStream is, String encoding,
            MqlSchema mqlSchema, Object modelSchema) {
        // The input object is null, so getAvroPayload takes the stream branch.
        return readInput(datumContext, inputName, null, is, encoding, mqlSchema, modelSchema);
    }

    @Override
    public MqlDatum readInput(DatumContext datumContext, String inputName, Object input, MqlSchema mqlSchema,
            Object modelSchema) {
        // The stream and encoding are null, so getAvroPayload takes the in-memory object branch.
        return readInput(datumContext, inputName, input, null, null, mqlSchema, modelSchema);
    }

    private MqlDatum readInput(DatumContext datumContext, String inputName, Object input, InputStream is,
            String encoding, MqlSchema mqlSchema, Object modelSchema) {
        // Get the Avro source.
        Object source = getAvroPayload(datumContext, inputName, input, is, encoding, mqlSchema, modelSchema);

        // If no MQL schema provided, build a new schema from the Avro schema.
        if (mqlSchema == null && modelSchema != null && modelSchema instanceof Schema) {
            // An explicit MQL schema always wins; one is derived only when none was given and the
            // model schema is an Avro Schema.
            mqlSchema = AvroSchemaUtils.buildMqlSchema(datumContext, (Schema) modelSchema);
        }
        if (mqlSchema == null) {
            // The payload was resolved first, so a missing or invalid input is reported before a
            // missing schema.
            throw new MqlDatumException(Messages.getMessage("AvroMqlReader.missingInputSchema"));
        }

        // Load the Avro document into an MQL Datum.
        MqlDatum rootDatum = new SingleMqlDatum(datumContext, null, source, null, inputName, mqlSchema);
        return rootDatum;
    }

    /**
     * An input object takes precedence over a stream, and it is used as-is. For a stream, the
     * reader schema comes first from an Avro model schema, then from the Avro schema held by the
     * MQL schema, and last from converting the MQL schema.
     */
    private GenericContainer getAvroPayload(DatumContext datumContext, String inputName, Object input,
            InputStream is, String encoding, MqlSchema mqlSchema, Object modelSchema) {
        GenericContainer payload = null;
        if (input != null) {
            if (input instanceof GenericContainer) {
                payload = (GenericContainer) input;
            } else {
                throw new MqlDatumException(
                        Messages.getMessage("AvroMqlReader.invalidInput", input.getClass().getName()));
            }
        } else if (is != null) {
            Schema schema = null;
            if (modelSchema instanceof Schema) {
                schema = (Schema) modelSchema;
            } else if (mqlSchema != null) {
                // A null result means the MQL schema holds no Avro form, so one is built from it
                // below.
                schema = mqlSchema.getSchema(Schema.class);
                if (schema == null) {
                    schema = AvroSchemaUtils.toAvroSchema(mqlSchema, datumContext);
                }
            }
            if (schema != null) {
                payload = getAvroPayload(is, schema);
            } else {
                throw new MqlDatumException(Messages.getMessage("AvroMqlReader.missingInputSchema"));
            }
        } else {
            // Neither an object nor a stream was supplied.
            throw new MqlDatumException(Messages.getMessage("AvroMqlReader.noInput"));
        }
        return payload;
    }

    /**
     * Reads the stream as an Avro data file using the given schema as reader schema, and returns
     * only its first record. The caller's stream is closed here in every case, so it cannot be
     * reused. A close failure in the finally block throws and replaces any exception already
     * raised by the try block.
     */
    private GenericContainer getAvroPayload(InputStream is, Schema schema) {
        GenericContainer datum = null;
        DataFileStream<GenericRecord> dataFileStream = null;
        try {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            GenericDatumReader<GenericRecord> datumReader = new GenericDatumReader(schema);
            dataFileStream = new DataFileStream<GenericRecord>(is, datumReader);
            Iterator<GenericRecord> itr = dataFileStream.iterator();
            // A data file with no records is reported as a reading error rather than returning
            // null.
            if (!itr.hasNext()) {
                throw new MqlDatumException(Messages.getMessage("AvroMqlReader.inputStreamReadingError"));
            }
            // Only the first record of the file is returned and the rest are ignored.
            datum = itr.next();
        } catch (IOException e) {
            throw new MqlDatumException(Messages.getMessage("AvroMqlReader.inputStreamReadingError"), e);
        } finally {
            try {
                if (dataFileStream != null) {
                    dataFileStream.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                throw new MqlDatumException(Messages.getMessage("AvroMqlReader.inputStreamClosingError"), e);
            }
        }
        return datum;
    }


}
