package org.talend.transform.runtime.dsql;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.maplang.mql.interpreter.MqlInterpreter;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.BaseMqlInterpreterContext;
import org.talend.transform.avro.AvroUtils;
import org.talend.transform.dsql.function.TransformFunctionProvider;
import org.talend.transform.runtime.base.map.executor.StreamingXMLWriter;
import org.xml.sax.ContentHandler;

/**
 * Base class to manage basic execution of DSQLScript
 * 
 * Input data is loaded onto a root variable which is then used
 * within a DSQL Script. 
 *
 */
public abstract class DSQLScriptRunnerBase implements DSQLScriptRunner {
	/**
	 * Additional property of the interpreter context holding the execution properties (read by getMapProperty)
	 */
	public static final String EXECUTION_PROPERTIES = "org.talend.transform.runtime.execution.properties";

	private final String _inputDsqlRootName;
	private final String _outputDsqlRootName;
	private final Schema _inputRecordSchema;
	private final Schema _outputRecordSchema;
	private final String _inputAvroRootRecordName;
	private final String _outputAvroRootRecordName;
	private final String _dsqlScript;
	private final boolean _isAllowJavaCall;
	private final ContentHandler _outputWriter;
	private final DSQLMapProgressMonitor _progressMonitor;
	private final Map<String, Object> _executionProperties;
	private final DSQLMapStatusHandler _mapStatusHandler;
	private final boolean _outputInvisibleElements;
	
	public DSQLScriptRunnerBase(DSQLScriptRunnerParm parms) {
		// Only a StreamingXMLWriter is wrapped in a filter; any other handler, including null, is
		// used as given.
		_outputWriter = getOutputWriter(parms.getOutputWriter());
		// With no monitor, isCanceled is always false and evaluation runs without progress
		// reporting.
		_progressMonitor = parms.getProgressMonitor() == null ? null : new DSQLMapProgressMonitor(parms.getProgressMonitor());
		_executionProperties = parms.getExecutionProperties();
		_mapStatusHandler = parms.getMapStatusHandler();
		// One root name is converted two ways: a DSQL name for the script variable and an Avro
		// name for the root record. toRootSchema stores the DSQL name as a property when they
		// differ.
		_inputDsqlRootName = DSQLNamingUtils.toDSQLName(parms.getInputRootName());
		_outputDsqlRootName = DSQLNamingUtils.toDSQLName(parms.getOutputRootName());
		_inputRecordSchema = parms.getInputRecordSchema();
		_outputRecordSchema = parms.getOutputRecordSchema();
		_inputAvroRootRecordName = AvroUtils.toAvroName(parms.getInputRootName());
		_outputAvroRootRecordName = AvroUtils.toAvroName(parms.getOutputRootName());
		_dsqlScript = parms.getDsqlScript();
		_isAllowJavaCall = parms.isAllowJavaCall();
		_outputInvisibleElements = parms.isOutputInvisibleElements();
	}

	/**
	 * Get DSQLScript interpreter that is ready for execution, with input and output
	 * schemas, functions and script set.
	 * 
	 * @return DSQLScript interpreter ready for execution 
	 */
	public MqlInterpreter<?> createMqlInterpreter() {
		// Input and output schemas are rebuilt on every call from the same fields.
		Schema inputDsqlSchema = DSQLSchemaUtils.toInputSchema(_inputAvroRootRecordName, _inputDsqlRootName, _inputRecordSchema);
		Schema outputDsqlSchema = DSQLSchemaUtils.toOutputSchema(_outputAvroRootRecordName, _outputDsqlRootName, _outputRecordSchema);

		
		MqlInterpreterContext context = createMqlInterpreterContext();
		// Java call permission and transform functions go on the context before the interpreter is
		// created from it.
		context.getExprLangContext().setJavaCallAllowed(_isAllowJavaCall);
		context.getExprLangContext().getFunctions().putAll(TransformFunctionProvider.get());
		// The execution properties are also given to functions (getMapProperty), besides becoming globals.
		if (context instanceof BaseMqlInterpreterContext) {
			((BaseMqlInterpreterContext) context).setAdditionalProperties(
					name -> EXECUTION_PROPERTIES.equals(name) ? _executionProperties : null);
		}
		MqlInterpreter<?> mqlInterpreter = createMqlInterpreter(context, inputDsqlSchema, outputDsqlSchema);
		
        
		// The script is set last, after the interpreter has its schemas.
		mqlInterpreter.setScript(_dsqlScript);
        
        return mqlInterpreter;
	}
	
	/**
	 * Create DSQL Map Interpreter specific MqlInterpreterContext implementation
	 * @return Interpreter specific context
	 */
	public abstract MqlInterpreterContext createMqlInterpreterContext();

	/**
	 * Create DSQL Map Interpreter specific MqlInterpreter implementation
	 * @return Interpreter specific interpreter
	 */
	public abstract MqlInterpreter<?> createMqlInterpreter(MqlInterpreterContext context, Schema inputDsqlSchema, Schema outputDsqlSchema);

	/**
	 * Get whether this execution has been canceled.
	 * 
	 * @return Execution canceled
	 */
	public boolean isCanceled() {
		return _progressMonitor == null ? false : _progressMonitor.isCanceled();
	}
	
	public ContentHandler getOutputWriter() {
		return _outputWriter;
	}

	public DSQLMapProgressMonitor getProgressMonitor() {
		return _progressMonitor;
	}

	public String getInputDsqlRootName() {
		return _inputDsqlRootName;
	}

	public String getOutputDsqlRootName() {
		return _outputDsqlRootName;
	}

	public Schema getInputRecordSchema() {
		return _inputRecordSchema;
	}
	
	public Schema getOutputRecordSchema() {
		return _outputRecordSchema;
	}

	public String getInputAvroRootRecordName() {
		return _inputAvroRootRecordName;
	}

	public String getOutputAvroRootRecordName() {
		return _outputAvroRootRecordName;
	}
	
	/**
	 * Inject execution properties as global variables of the interpreter
	 * @param mqlInterpreter Interpreter to inject the properties into
	 */
	public void setExecutionProperties(MqlInterpreter<?> mqlInterpreter) {
		if (_executionProperties != null) {
			// Each key becomes a global variable, for example "run.id" to "$run_id". A null map
			// injects nothing.
			_executionProperties.forEach((k,v) -> mqlInterpreter.setGlobalVariable(toDSELVarName(k), v));
		}
	}
	
	/**
	 * Pass the execution status to the status handler
	 *  
	 * @param mqlInterpreter
	 */
	public void setExecutionStatus(MqlInterpreter<?> mqlInterpreter) {
		// Needs a status handler: this runs after every execution, even a failed one.
		_mapStatusHandler.setStatus(mqlInterpreter.getContext().getExecutionStatus());
	}
	
	public String toDSELVarName(String name) {
		// A null name is returned unchanged.
		if (name == null) {
			return name;
		}
		
		name = name.replace('.', '_');
		// Dots become underscores and "$" is added only if missing: "a.b" gives "$a_b", "$x.y"
		// gives "$x_y".
		return name.startsWith("$") ? name : new StringBuilder("$").append(name).toString();
	}
	
	private ContentHandler getOutputWriter(ContentHandler outputWriter) {
		return outputWriter instanceof StreamingXMLWriter ? 
				new DSQLMapStreamingFilter((StreamingXMLWriter) outputWriter) : 
					outputWriter;

	}
	
	public boolean isOutputInvisibleElements() {
		return _outputInvisibleElements;
	}
}
