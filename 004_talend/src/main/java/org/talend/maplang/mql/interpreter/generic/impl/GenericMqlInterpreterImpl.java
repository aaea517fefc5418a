package org.talend.maplang.mql.interpreter.generic.impl;

import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.MqlIOConfig;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.generic.GenericMqlInterpreter;
import org.talend.maplang.mql.interpreter.impl.AbstractMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.impl.DefaultInterpreterConfig;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.BaseMqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;

/**
 * Reads its input with the reader of its IO configuration and writes its result with the writer.
 */
public class GenericMqlInterpreterImpl extends AbstractMqlInterpreterImpl<GenericMqlInterpreter>
        implements GenericMqlInterpreter {

    private MqlIOConfig mqlIOConfig;

    private Object inputSchema;

    private Object outputSchema;

    public GenericMqlInterpreterImpl(ExprLangContext exprLangContext, DefaultInterpreterConfig interpreterConfig,
            MqlIOConfig mqlIOConfig) {
        super(exprLangContext);
        this.mqlIOConfig = mqlIOConfig;
    }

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
    protected MqlInterpreterContext createMqlInterpreterContext(ExprLangContext exprLangContext) {
        return new GenericMqlInterpreterContextImpl(exprLangContext, mqlIOConfig);
    }

    /**
     * Without a schema the reader infers the schema of the input, else it checks the input against
     * it.
     */
    @Override
    protected MqlDatum createInputDatum() {
        return mqlIOConfig.getMqlReader().readInput(getOrCreateMqlInterpreterContext(), getInputName(),
                getInputStream(), getInputEncoding(), inputMqlSchema, inputSchema);
    }

    @Override
    protected MqlFunctionBuilder createMqlFunctionBuilder(MqlInterpreterContext interpreterContext) {
        BaseMqlFunctionBuilder<?> builder = new BaseMqlFunctionBuilder<>(interpreterContext);
        builder.setInputName(getInputName());
        if (inputMqlSchema == null) {
            MqlDatum inputDatum = getOrCreateInputDatum();
            inputMqlSchema = inputDatum.hasMqlSchema() ? inputDatum.getMqlSchema()
                    : MqlSchemaUtils.buildMqlSchema(interpreterContext, inputSchema);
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
        checkForEval();
        Object result = compileAndEvalAsPayload(progressMonitor);
        return mqlIOConfig.getMqlWriter().writeOutput(getContext(), result, outputMqlSchema, outputSchema);
    }

    @Override
    public GenericMqlInterpreter self() {
        return this;
    }
}
