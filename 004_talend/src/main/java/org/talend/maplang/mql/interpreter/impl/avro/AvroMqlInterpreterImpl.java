/*
 * Evaluates MQL over a single Avro record. The input comes either from a GenericContainer set
 * directly or from an input stream in the superclass state; a stream is read lazily as an Avro
 * data file, and only its first record is kept. The input Avro schema comes from setInputSchema
 * or, if none was set, from the payload itself. It is converted once to an MqlSchema, which is
 * registered in the Avro context and cached until a new schema is set. createInputDatum and
 * createMqlFunctionBuilder supply the payload and schemas to the superclass compile-and-evaluate
 * path, which evalAsPayload starts.
 */
package org.talend.maplang.mql.interpreter.impl.avro;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.avro.AvroMqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreter;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.AbstractMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.interpreter.monitor.NullProgressMonitor;
import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;

public class AvroMqlInterpreterImpl extends AbstractMqlInterpreterImpl<AvroMqlInterpreter> implements AvroMqlInterpreter {
    /**
     * Holds either the payload set directly or the record decoded from the stream on first use, so
     * the stream is read only once.
     */
    private GenericContainer inputPayload;

    private Schema inputSchema;

    /**
     * Cached conversion of inputSchema; null means it has not been built for the current schema.
     */
    private MqlSchema inputMqlSchema;

    private Schema outputSchema;

    public AvroMqlInterpreterImpl(ExprLangContext exprLangContext) {
        super(exprLangContext);
    }
    
    public AvroMqlInterpreterImpl(AvroMqlInterpreterContext interpreterContext) {
        super(interpreterContext);
    }

    @Override
    public AvroMqlInterpreter setInputSchema(Schema schema) {
        this.inputSchema = schema;
        // Drops the cached MqlSchema so the next getInputMqlSchema call rebuilds it from the new
        // schema.
        this.inputMqlSchema = null;
        return self();
    }

    @Override
    public AvroMqlInterpreter setOutputSchema(Schema schema) {
        this.outputSchema = schema;
        return self();
    }

    @Override
    public AvroMqlInterpreter setInput(String name, GenericContainer payload) {
        // Drops the previous payload and the superclass input state before the new payload is
        // stored.
        clearInput();
        setInputName(name);
        this.inputPayload = payload;
        return this;
    }

    @Override
    protected void clearInput() {
        this.inputPayload = null;
        super.clearInput();
    }

    @Override
    protected void clearInterpreterContext(boolean clearAll) {
        super.clearInterpreterContext(clearAll);
        // Only a full clear empties the context's schema cache; a partial clear keeps the
        // registered schemas.
        if (clearAll) {
            // clear schema cache
            getAvroContext().clearSchemaCache();
        }
    }

    @Override
    protected boolean hasInput() {
        // Either a stream known to the superclass or a payload set here counts as input.
        return super.hasInput() || inputPayload != null;
    }

    protected AvroMqlInterpreterContext getAvroContext() {
        // The cast relies on the context being Avro-specific, either passed to the constructor or
        // built by createMqlInterpreterContext.
        return (AvroMqlInterpreterContext) super.getContext();
    }

    /**
     * Converts the input schema lazily as an IN schema with the context's AvroConfig.
     * getInputSchema may first have to decode the payload from the stream.
     */
    protected MqlSchema getInputMqlSchema() {
        if (inputMqlSchema == null) {
            Schema schema = getInputSchema();
            MqlInterpreterContext ctx = getOrCreateMqlInterpreterContext();
            inputMqlSchema = AvroSchemaUtils.toMqlSchema(ctx, schema, MqlSchemaKind.IN, getAvroContext().getAvroConfig());
            getAvroContext().register(schema, inputMqlSchema);
        }
        return inputMqlSchema;
    }

    @Override
    protected MqlDatum createInputDatum() {
        // This call may consume the input stream and cache the decoded record.
        Object avroPayload = getAvroPayload();
        return new SingleMqlDatum(getOrCreateMqlInterpreterContext(), null, avroPayload, null, getInputName(),
                getInputMqlSchema());
    }

    private GenericContainer getAvroPayload() {
        if (inputPayload != null) {
            if (inputPayload instanceof GenericContainer) {
                return inputPayload;
            } else {
                throw new MqlInterpreterException(
                        Messages.getMessage("AvroMqlInterpreter.invalidInput", inputPayload.getClass().getName()));
            }
        } else if (hasInputStream()) {
            this.inputPayload = getAvroPayload(getInputStream(), inputSchema);
            return inputPayload;
        }

        // Reached when neither a payload nor a stream is available.
        throw new MqlInterpreterException(Messages.getMessage("AvroMqlInterpreter.noInput"));
    }

    /**
     * Decodes only the first record of an Avro data file, and an empty file raises the reading
     * error. The finally block closes both the reader and the stream whatever the outcome, so the
     * stream cannot be read again. A failure while closing throws the closing error, which
     * replaces any result or earlier exception.
     */
    private GenericContainer getAvroPayload(InputStream inputStream, Schema inputSchema) {
        DataFileStream<GenericRecord> avroFile = null;
        try {
            GenericDatumReader<GenericRecord> datumReader = new GenericDatumReader<>(inputSchema);
            avroFile = new DataFileStream<GenericRecord>(inputStream, datumReader);
            Iterator<GenericRecord> it = avroFile.iterator();
            if (!it.hasNext()) {
                throw new MqlInterpreterException(Messages.getMessage("AvroMqlInterpreter.inputStreamReadingError"));
            }
            return it.next();
        } catch (IOException e) {
            throw new MqlInterpreterException(Messages.getMessage("AvroMqlInterpreter.inputStreamReadingError"), e);
        } finally {
            try {
              if (avroFile != null) {
                  avroFile.close();
              }
              if (inputStream != null) {
                  inputStream.close();
              }
            } catch (IOException e) {
                throw new MqlInterpreterException(Messages.getMessage("AvroMqlInterpreter.inputStreamClosingError"), e);
            }
        }
    }

    @Override
    public Schema getInputSchema() {
        // With no explicit schema, the schema is taken from the payload, which may read the
        // stream.
        if (inputSchema == null) {
            this.inputSchema = getAvroPayload().getSchema();
        }
        // Still null when the payload carries no schema.
        if (inputSchema == null) {
            throw new MqlInterpreterException(Messages.getMessage("AvroMqlInterpreter.noInputSchema"));
        }
        return inputSchema;
    }

    protected Schema getOutputSchema() {
        return outputSchema;
    }

    @Override
    protected MqlInterpreterContext createMqlInterpreterContext(ExprLangContext exprLangContext) {
        return new AvroMqlInterpreterContextImpl(exprLangContext);
    }

    @Override
    protected MqlFunctionBuilder createMqlFunctionBuilder(MqlInterpreterContext interpreterContext) {
        // The cast holds for contexts built by createMqlInterpreterContext.
        AvroMqlFunctionBuilder builder = new AvroMqlFunctionBuilder((AvroMqlInterpreterContext) interpreterContext);
        builder.setInputName(getInputName());
        // May trigger decoding the payload when no schema was set.
        builder.setInputSchema(getInputSchema());
        // The cached MqlSchema is passed on only if it has already been built; otherwise the
        // builder receives just the Avro schema.
        if (inputMqlSchema != null) {
            builder.setInputMqlSchema(inputMqlSchema);
        }
        builder.setOutputSchema(getOutputSchema());
        return builder;
    }

    @Override
    public Object evalAsPayload() {
        // Readiness is checked before compilation starts.
        checkForEval();
        // Uses a monitor that ignores progress when the caller supplies none.
        return compileAndEvalAsPayload(new NullProgressMonitor());
    }

    @Override
    public Object evalAsPayload(ProgressMonitor progressMonitor) {
        checkForEval();
        return compileAndEvalAsPayload(progressMonitor);
    }

    @Override
    public AvroMqlInterpreter self() {
        return this;
    }

}
