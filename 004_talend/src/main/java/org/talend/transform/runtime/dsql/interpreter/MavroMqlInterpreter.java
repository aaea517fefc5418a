/*
 * Runs MQL expressions over a Mavro container, using Avro schemas for the input and output. A
 * caller sets the input and output schemas and the named input payload, then calls evalAsPayload,
 * which checks the interpreter state and compiles and evaluates to a payload object. The whole
 * container becomes one input datum, whose MQL schema is built from the input Avro schema and
 * registered in the interpreter context. The function builder copies the input name and both
 * schemas when it is created, so later setter calls do not reach a builder that already exists.
 */
package org.talend.transform.runtime.dsql.interpreter;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.AbstractMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.impl.BaseMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.monitor.NullProgressMonitor;
import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;
import org.talend.transform.mavro.MavroContainer;
import org.talend.transform.runtime.dsql.interpreter.datum.mavro.MavroMqlFunctionBuilder;

public class MavroMqlInterpreter extends AbstractMqlInterpreterImpl<MavroMqlInterpreter> {
    /**
     * Holds the current input; null means no input, which is what hasInput reports.
     */
    private MavroContainer inputPayload;
    private Schema inputSchema;
    private Schema outputSchema;

    public MavroMqlInterpreter(ExprLangContext exprLangContext) {
        super(exprLangContext);
    }

    public MavroMqlInterpreter(MqlInterpreterContext mqlInterpreterContext) {
        super(mqlInterpreterContext);
    }

    /**
     * Each call rebuilds and re-registers the input MQL schema through getInputMqlSchema, so a
     * schema set after the previous evaluation is picked up.
     */
    @Override
    protected MqlDatum createInputDatum() {
        //We pass the whole Mavro container as the input record
        return new SingleMqlDatum(
                getOrCreateMqlInterpreterContext(),
                null,
                inputPayload,
                null,
                getInputName(),
                getInputMqlSchema());
    }

    @Override
    protected MqlInterpreterContext createMqlInterpreterContext(ExprLangContext exprLangContext) {
        return new MavroMqlInterpreterContext(exprLangContext);
    }

    @Override
    protected MqlFunctionBuilder createMqlFunctionBuilder(MqlInterpreterContext interpreterContext) {
        // The builder is given the field values as they stand at this moment; it keeps no link
        // back to this interpreter's fields.
        MavroMqlFunctionBuilder builder =
                new MavroMqlFunctionBuilder(interpreterContext);
        builder.setInputName(getInputName());
        builder.setInputSchema(inputSchema);
        builder.setOutputSchema(outputSchema);
        return builder;
    }

    @Override
    public MavroMqlInterpreter self() {
        return this;
    }

    /**
     * Returns self() so that configuration calls can be chained.
     */
    public MavroMqlInterpreter setInputSchema(Schema schema) {
        this.inputSchema = schema;
        return self();
    }

    public MavroMqlInterpreter setOutputSchema(Schema schema) {
        this.outputSchema = schema;
        return self();
    }

    public MavroMqlInterpreter setInput(String name, MavroContainer payload) {
        // Clearing comes first, so any reset that clearInput does happens before the new name and
        // payload are stored and cannot wipe them.
        clearInput();
        setInputName(name);
        this.inputPayload = payload;
        return this;
    }

    /**
     * Drops the Mavro payload and then lets the base class reset its own input state, so hasInput
     * turns false.
     */
    @Override
    protected void clearInput() {
        inputPayload = null;
        super.clearInput();
    }

    /** return the evaluation result as payload  */
    public Object evalAsPayload() {
        return evalAsPayload(new NullProgressMonitor());
    }

    /**
     * The state check runs before compilation, so a failed check stops the call before any compile
     * work is done.
     */
    public Object evalAsPayload(ProgressMonitor progressMonitor) {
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

    /**
     * Builds an IN-kind MQL schema from the Avro input schema with the context's schema content
     * provider and registers the pair in the context, so the MQL schema can later be found from
     * the Avro one.
     */
    protected MqlSchema getInputMqlSchema() {
        BaseMqlInterpreterContext<Schema> context = getMqlInterpreterContext();
        SchemaContentProvider<Schema> schemaContentProvider = context.getSchemaConfig().getSchemaContentProvider();
        MqlSchemaBuilder<Schema> mqlSchemaBuilder = new MqlSchemaBuilder<>(context, schemaContentProvider, MqlSchemaKind.IN);
        MqlSchema inputMqlSchema = mqlSchemaBuilder.buildMqlSchema(inputSchema);
        context.register(inputSchema, inputMqlSchema);
        return inputMqlSchema;
    }

    private BaseMqlInterpreterContext<Schema> getMqlInterpreterContext() {
        // Unchecked cast; it fails at run time if the context came from the constructor that takes
        // an MqlInterpreterContext and is not a BaseMqlInterpreterContext.
        return (BaseMqlInterpreterContext<Schema>) getOrCreateMqlInterpreterContext();
    }

}
