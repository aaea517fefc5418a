package org.talend.maplang.mql.interpreter.generic.impl;

import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.MqlIOConfig;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.generic.GenericMqlInterpreter;
import org.talend.maplang.mql.interpreter.impl.AbstractMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.BaseMqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;

/**
 * Reads the input with the reader of its IO configuration, and writes the result with its writer.
 */
public class GenericMqlInterpreterImpl extends AbstractMqlInterpreterImpl<GenericMqlInterpreter>
        implements GenericMqlInterpreter {

    private final MqlIOConfig mqlIOConfig;

    private Object inputSchema;

    private Object outputSchema;

    public GenericMqlInterpreterImpl(ExprLangContext exprLangContext, MqlIOConfig mqlIOConfig) {
        super(exprLangContext);
        this.mqlIOConfig = mqlIOConfig;
    }

    /**
     * Setting a schema drops the MQL schema built from the previous one.
     */
    @Override
    public GenericMqlInterpreter setInputSchema(Object inputSchema) {
        this.inputSchema = inputSchema;
        this.inputMqlSchema = null;
        return self();
    }

    @Override
    public GenericMqlInterpreter setOutputSchema(Object outputSchema) {
        this.outputSchema = outputSchema;
        this.outputMqlSchema = null;
        return self();
    }

    @Override
    protected void clearInterpreterContext(boolean clearAll) {
        super.clearInterpreterContext(clearAll);
        // A full clear also empties the schema registry and cache, as a new input comes.
        if (clearAll) {
            getContext().getMqlSchemaRegistry().clear();
            getContext().getSchemaCache().clear();
        }
    }

    /**
     * The reader builds the MQL schema from the input schema when one is set, else from the data
     * (or fails when its format cannot do without a schema).
     */
    @Override
    protected MqlDatum createInputDatum() {
        return mqlIOConfig.getMqlReader().readInput(getOrCreateMqlInterpreterContext(), getInputName(),
                getInputStream(), getInputEncoding(), inputMqlSchema, inputSchema);
    }

    @Override
    protected MqlInterpreterContext createMqlInterpreterContext(ExprLangContext exprLangContext) {
        return new GenericMqlInterpreterContextImpl(exprLangContext, mqlIOConfig);
    }

    @Override
    protected MqlFunctionBuilder createMqlFunctionBuilder(MqlInterpreterContext interpreterContext) {
        BaseMqlFunctionBuilder<?> builder = new BaseMqlFunctionBuilder<>(interpreterContext);
        builder.setInputName(getInputName());

        // The input is read here, before the functions are built, to know its MQL schema.
        if (inputMqlSchema == null) {
            inputMqlSchema = getOrCreateInputDatum().getMqlSchema();
        }
        builder.setInputMqlSchema(inputMqlSchema);

        if (outputMqlSchema == null && outputSchema != null) {
            outputMqlSchema = MqlSchemaUtils.buildMqlSchema(interpreterContext, outputSchema);
        }
        builder.setOutputMqlSchema(outputMqlSchema);

        return builder;
    }

    @Override
    public Object evalAsPayload(ProgressMonitor progressMonitor) {
        checkForEval();
        return compileAndEvalAsPayload(progressMonitor);
    }

    @Override
    public String evalAsString(ProgressMonitor progressMonitor) {
        Object result = evalAsPayload(progressMonitor);
        return mqlIOConfig.getMqlWriter().writeOutput(getContext(), result, outputMqlSchema, outputSchema);
    }

    @Override
    public GenericMqlInterpreter self() {
        return this;
    }
}
