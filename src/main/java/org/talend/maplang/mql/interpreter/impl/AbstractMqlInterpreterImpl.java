package org.talend.maplang.mql.interpreter.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreter;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc.MainFuncAnnotations;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * Base of the interpreters: holds the script, the named input and the schemas, and runs the script
 * (parse, compile into functions, apply the main function to the input datum). Subclasses read the
 * input datum in their data format.
 *
 * @param <T> the concrete interpreter type
 */
public abstract class AbstractMqlInterpreterImpl<T extends MqlInterpreter<T>> implements MqlInterpreter<T> {

    private ExprLangContext exprLangContext;

    private MqlInterpreterContext interpreterContext;

    private String script;

    private InputStream scriptStream;

    private String inputName;

    private InputStream inputStream;

    private String inputEncoding;

    private MqlDatum inputDatum;

    private String outputName;

    /**
     * Global variables given before the run; they are defined in the context at each run.
     */
    private Map<String, Object> globalVariables = new LinkedHashMap<>();

    protected MqlSchema inputMqlSchema;

    protected MqlSchema outputMqlSchema;

    /**
     * @param exprLangContext the expression language context the interpreter context is created
     *        from (may be null)
     */
    protected AbstractMqlInterpreterImpl(ExprLangContext exprLangContext) {
        this.exprLangContext = exprLangContext;
    }

    protected AbstractMqlInterpreterImpl(MqlInterpreterContext interpreterContext) {
        this.interpreterContext = interpreterContext;
    }

    /**
     * Reads the input (set by a setInput method) as a datum.
     *
     * @return the input datum
     */
    protected abstract MqlDatum createInputDatum();

    protected abstract MqlInterpreterContext createMqlInterpreterContext(ExprLangContext exprLangContext);

    /**
     * @return the function builder of a run, with the input name and schemas set
     */
    protected abstract MqlFunctionBuilder createMqlFunctionBuilder(MqlInterpreterContext interpreterContext);

    @Override
    public MqlInterpreterContext getContext() {
        return getOrCreateMqlInterpreterContext();
    }

    protected MqlInterpreterContext getOrCreateMqlInterpreterContext() {
        if (interpreterContext == null) {
            interpreterContext = createMqlInterpreterContext(exprLangContext);
        }
        return interpreterContext;
    }

    @Override
    public T setScript(String script) {
        this.script = script;
        this.scriptStream = null;
        return self();
    }

    @Override
    public T setScript(InputStream scriptStream) {
        this.script = null;
        this.scriptStream = scriptStream;
        return self();
    }

    @Override
    public T setInput(String name, InputStream inputStream, String encoding) {
        clearInput();
        setInputName(name);
        this.inputStream = inputStream;
        this.inputEncoding = encoding;
        return self();
    }

    @Override
    public MqlInterpreter<T> setInputMqlSchema(MqlSchema mqlSchema) {
        this.inputMqlSchema = mqlSchema;
        return self();
    }

    @Override
    public MqlInterpreter<T> setOutputMqlSchema(MqlSchema mqlSchema) {
        this.outputMqlSchema = mqlSchema;
        return self();
    }

    public MqlSchema getInputMqlSchema() {
        return inputMqlSchema;
    }

    @Override
    public T setGlobalVariable(String name, Object value) {
        globalVariables.put(name, value);
        return self();
    }

    /**
     * @param outputName the name of the output, used in the element paths of the logged problems
     */
    public T setOutputName(String outputName) {
        this.outputName = outputName;
        return self();
    }

    protected void setInputName(String inputName) {
        this.inputName = inputName;
    }

    protected String getInputName() {
        return inputName;
    }

    /**
     * Forgets the current input, the datum read from it, and the schemas it registered in the
     * context.
     */
    protected void clearInput() {
        inputStream = null;
        inputEncoding = null;
        inputDatum = null;
        if (interpreterContext != null) {
            clearInterpreterContext(true);
        }
    }

    /**
     * Clears what a run leaves in the context: the user variables and the logged problems.
     *
     * @param clearAll true to also clear what the input registered (see the subclasses)
     */
    protected void clearInterpreterContext(boolean clearAll) {
        MqlInterpreterContext context = getOrCreateMqlInterpreterContext();
        context.clearUserVariables();
        context.clearExecutionStatus();
    }

    protected boolean hasInput() {
        return hasInputStream();
    }

    protected boolean hasInputStream() {
        return inputStream != null;
    }

    protected InputStream getInputStream() {
        return inputStream;
    }

    protected String getInputEncoding() {
        return inputEncoding;
    }

    /**
     * @return the input datum if it has already been read, else null
     */
    protected MqlDatum getInputDatum() {
        return inputDatum;
    }

    protected MqlDatum getOrCreateInputDatum() {
        if (inputDatum == null) {
            inputDatum = createInputDatum();
        }
        return inputDatum;
    }

    /**
     * Checks that a script and an input are set.
     */
    protected void checkForEval() {
        if (script == null && scriptStream == null) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noScript"));
        }
        if (!hasInput()) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noInput"));
        }
    }

    /**
     * Runs the script on the input.
     *
     * @param monitor the progress monitor, which can cancel the run
     * @return the value of the result, or null if the run was canceled
     */
    protected Object compileAndEvalAsPayload(ProgressMonitor monitor) {
        MqlInterpreterContext context = getOrCreateMqlInterpreterContext();
        clearInterpreterContext(false);
        if (context instanceof BaseMqlInterpreterContext) {
            ((BaseMqlInterpreterContext) context).setOutputName(outputName);
        }
        globalVariables.forEach(context::setGlobalVariable);
        context.setProgressMonitor(monitor);

        monitor.beginTask(Messages.getMessage("MqlInterpreter.eval"), 3);
        try {
            ScriptNode scriptNode = context.getParser().parse(getScriptText());
            monitor.worked(1);

            MqlFunctionBuilder builder = createMqlFunctionBuilder(context);
            context.setMqlFunctionBuilder(builder);
            MqlSingleFunction mainFunction = builder.build(scriptNode, monitor.newChild(1));
            if (mainFunction == null || monitor.isCanceled()) {
                return null;
            }

            // The script's root annotations prepare the run (e.g. context variables) first.
            MqlDatum result = mainFunction.apply(
                    MainFuncAnnotations.prepareBeforeExecution(context, scriptNode, getOrCreateInputDatum()));
            monitor.worked(1);
            return result.getValue();
        } catch (MqlInterpreterCanceledException e) {
            return null;
        } finally {
            monitor.done();
        }
    }

    private String getScriptText() {
        if (script == null) {
            try (InputStream in = scriptStream) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                script = new String(out.toByteArray(), StandardCharsets.UTF_8);
                scriptStream = null;
            } catch (IOException e) {
                throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.scriptReadingError"), e);
            }
        }
        return script;
    }
}
