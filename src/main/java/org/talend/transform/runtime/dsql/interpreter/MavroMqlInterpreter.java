/*
 * Runs a map-language query over a single Avro-backed container and returns the result as a
 * payload. Callers set an input container with its name and set the input and output schemas, each
 * either as an Avro schema or as an MQL schema. Setting one form clears the other. An MQL schema
 * given only in Avro form is built lazily from it, either when the function builder is created or
 * when the input schema is first read. Evaluation first checks that the interpreter is ready, then
 * compiles and evaluates in one step.
 */
package org.talend.transform.runtime.dsql.interpreter;

import org.apache.avro.Schema;
import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.impl.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreter;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.AbstractMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.impl.BaseMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.BaseMqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.SchemaCache;
import org.talend.maplang.mql.schema.avro.AvroSchemaUtils;
import org.talend.transform.mavro.MavroContainer;

public class MavroMqlInterpreter extends AbstractMqlInterpreterImpl<MavroMqlInterpreter> {

    /**
     * Container evaluated as the query input; hasInput reports true only while this is non-null.
     */
    private MavroContainer inputPayload;
    /**
     * Avro form of the input schema; null when the schema was given directly as an MQL schema.
     */
    private Schema inputSchema;
    private Schema outputSchema;

    public MavroMqlInterpreter(ExprLangContext exprLangContext) {
        super(exprLangContext);
    }

    public MavroMqlInterpreter(MqlInterpreterContext mqlInterpreterContext) {
        super(mqlInterpreterContext);
    }

    @Override
    protected MqlDatum createInputDatum() {
        // Wraps the payload with the input name and the input MQL schema, which getInputMqlSchema
        // builds from the Avro schema on first use.
        return new SingleMqlDatum(getOrCreateMqlInterpreterContext(), null, inputPayload, null, getInputName(),
                getInputMqlSchema());
    }

    @Override
    protected MqlInterpreterContext createMqlInterpreterContext(ExprLangContext exprLangContext) {
        // Supplies the Avro-aware context, so the IO config, datum builders and schema fallback in
        // this package are the ones the interpreter uses.
        return new MavroMqlInterpreterContext(exprLangContext);
    }

    @Override
    protected MqlFunctionBuilder createMqlFunctionBuilder(MqlInterpreterContext interpreterContext) {
        BaseMqlFunctionBuilder builder = new BaseMqlFunctionBuilder(interpreterContext);
        builder.setInputName(getInputName());
        // The input MQL schema is built only when none is set yet, so an MQL schema passed through
        // setInputMqlSchema is kept as is.
        if (inputMqlSchema == null) {
            inputMqlSchema = AvroSchemaUtils.buildMqlSchema(interpreterContext, inputSchema);
        }
        builder.setInputMqlSchema(inputMqlSchema);
        // The output MQL schema is built only when an Avro output schema exists; with neither form
        // set, the builder receives a null output schema.
        if (outputMqlSchema == null && outputSchema != null) {
            outputMqlSchema = AvroSchemaUtils.buildMqlSchema(interpreterContext, outputSchema);
        }
        builder.setOutputMqlSchema(outputMqlSchema);
        return builder;
    }

    @Override
    public MavroMqlInterpreter self() {
        return this;
    }

    /**
     * Specify input Avro schema.
     *
     * @param schema Avro schema
     * @return interpreter
     */
    public MavroMqlInterpreter setInputSchema(Schema schema) {
        inputSchema = schema;
        // Clearing the MQL form makes the next read rebuild it from this Avro schema rather than
        // reuse one derived from an earlier schema.
        inputMqlSchema = null; // force reset of MQL schema
        return self();
    }

    @Override
    public MqlInterpreter<MavroMqlInterpreter> setInputMqlSchema(MqlSchema mqlSchema) {
        inputSchema = null; // can't set both Avro and MQL schemas
        inputMqlSchema = mqlSchema;
        return self();
    }

    public MavroMqlInterpreter setOutputSchema(Schema schema) {
        outputSchema = schema;
        // Cleared so that createMqlFunctionBuilder rebuilds the output MQL schema from the new
        // Avro schema.
        outputMqlSchema = null;
        return self();
    }

    @Override
    public MqlInterpreter<MavroMqlInterpreter> setOutputMqlSchema(MqlSchema mqlSchema) {
        outputSchema = null; // can't set both Avro and MQL schemas
        outputMqlSchema = mqlSchema;
        return self();
    }

    /**
     * Specify input container.
     * @param name container name
     * @param payload input container
     * @return interpreter
     */
    public MavroMqlInterpreter setInput(String name, MavroContainer payload) {
        // Clearing first drops any earlier payload and inherited input state, so the name and
        // payload set next are what remain.
        clearInput();
        setInputName(name);
        this.inputPayload = payload;
        return this;
    }

    @Override
    protected void clearInput() {
        inputPayload = null;
        super.clearInput();
    }

    public Object evalAsPayload() {
        // Runs without progress reporting.
        return evalAsPayload(new NullProgressMonitor());
    }

    /**
     * Compiles and evaluates the map, returning the result as a payload.
     * @param progressMonitor progress monitor
     * @return evaluation result
     */
    public Object evalAsPayload(ProgressMonitor progressMonitor) {
        // Must run before compilation; it checks inherited state for evaluation readiness.
        checkForEval();
        return compileAndEvalAsPayload(progressMonitor);
    }

    @Override
    protected boolean hasInput() {
        if (inputPayload != null) {
            return true;
        }
        return false;
    }

    @Override
    public MqlSchema getInputMqlSchema() {
        // Lazily derives the MQL schema from the Avro input schema. Unlike the builder path, this
        // path also registers the Avro-to-MQL pair in the shared schema cache.
        if (inputMqlSchema == null) {
            BaseMqlInterpreterContext context = getMqlInterpreterContext();
            inputMqlSchema = AvroSchemaUtils.buildMqlSchema(context, inputSchema);
            getSchemaCache().register(inputSchema, inputMqlSchema);
        }
        return inputMqlSchema;
    }

    protected SchemaCache<Schema> getSchemaCache() {
        // Unchecked cast: relies on the context's cache being keyed by Avro schemas.
        return (SchemaCache<Schema>) getContext().getSchemaCache();
    }

    private BaseMqlInterpreterContext getMqlInterpreterContext() {
        return (BaseMqlInterpreterContext) getOrCreateMqlInterpreterContext();
    }

}
