/*
 * Runs a DSQL script over Mavro data. getSaxWriter hands out a writer that builds the input object
 * graph into a fresh ObjectResult, and executeScript wraps that graph through the adaptor,
 * evaluates it in a Mavro interpreter and replays the result as SAX events to the output writer.
 * The base class's createMqlInterpreter() calls back the two factory overrides here. getSaxWriter
 * must be called, and its writer fed, before executeScript, because the input result field is the
 * state they share.
 */
package org.talend.transform.runtime.dsql;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.mql.interpreter.MqlInterpreter;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.MqlExprValueFactoryImpl;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.mavro.MavroContainer;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreter;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreterContext;

/**
 * Runner for Mavro DSQL Map. Delegates between Mavro and DSQL and 
 * deliver to target
 * 
 *
 */
public class DSQLScriptMavroRunner extends DSQLScriptRunnerBase {
	/**
	 * Filled by the writer from getSaxWriter and read once by executeScript.
	 */
	private ObjectResult _inputObjectResult;
	private final DSQLMavroSaxAdaptor _mavroAdaptor = new DSQLMavroSaxAdaptor();
	
	public DSQLScriptMavroRunner(DSQLScriptRunnerParm parms) {
		super(parms);
	}
	
	@Override
	public MqlInterpreterContext createMqlInterpreterContext() {
		ExprLangContext dselcontext = new ExprLangContext(); 
		ExprInterpreterImpl.initContext(dselcontext);
		MqlInterpreterContext interpreterContext = new MavroMqlInterpreterContext(dselcontext);
		// Need to set the ExprValueFactory of the interpreter context
		// to the factory that creates values to match the types of the
		// input
        interpreterContext.getExprLangContext().setExprValueFactory(new MqlExprValueFactoryImpl(interpreterContext));
        return interpreterContext;
	}

	@Override
	public MqlInterpreter<?> createMqlInterpreter(MqlInterpreterContext context, Schema inputSchema, Schema outputSchema) {
		MavroMqlInterpreter mqlInterpreter = new MavroMqlInterpreter((MavroMqlInterpreterContext) context);
        mqlInterpreter.setInputSchema(inputSchema);
        mqlInterpreter.setOutputSchema(outputSchema);		
        return mqlInterpreter;
	}

	@Override
	public SaxWriter getSaxWriter() {
		// A new result per call, so each writer feeds its own object graph.
		_inputObjectResult = new ObjectResult();
		return _mavroAdaptor.getMavroWriter(getInputRecordSchema(), _inputObjectResult);
	}

	@Override
	public void executeScript() {
		MavroContainer inputDatum = _mavroAdaptor.toMavroDatum(getInputAvroRootRecordName(), 
				getInputDsqlRootName(), getInputRecordSchema(), _inputObjectResult);
		
		// Drops this runner's reference to the input once it has been wrapped in inputDatum.
		_inputObjectResult = null;
		
		// A cancel returns without evaluating or writing any output.
		if (isCanceled()) {
			return;
		}

		MavroContainer outputDatum = executeInterpreter(inputDatum);
		inputDatum = null;

		// A cancel seen after evaluation still skips writing output.
		if (isCanceled()) {
			return;
		}
		
		_mavroAdaptor.fromMavroDatum(outputDatum, getOutputWriter(), getOutputRecordSchema(), isOutputInvisibleElements());
	}

	private MavroContainer executeInterpreter(MavroContainer inputDatum) {
		// The cast holds because the base method builds the interpreter through the
		// createMqlInterpreter(context, ...) override above.
		MavroMqlInterpreter mqlInterpreter = (MavroMqlInterpreter) createMqlInterpreter();

		try {
			mqlInterpreter.setInput(getInputDsqlRootName(), inputDatum);
	        mqlInterpreter.setOutputName(getOutputDsqlRootName());
	        setExecutionProperties(mqlInterpreter);
	        
	        // The monitor-taking variant is used only when a progress monitor was supplied.
	        return (MavroContainer) (getProgressMonitor() == null ? 
	        		mqlInterpreter.evalAsPayload() : 
	        		mqlInterpreter.evalAsPayload(getProgressMonitor()));
		} finally {
			// Runs in finally, so the status handler gets the status even when evaluation throws.
			setExecutionStatus(mqlInterpreter);
		}
	}

}
