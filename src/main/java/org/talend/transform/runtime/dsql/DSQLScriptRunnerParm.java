package org.talend.transform.runtime.dsql;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.common.monitor.ProgressMonitor;
import org.xml.sax.ContentHandler;

/**
 * Fluent class for constructing inputs to {@link DSQLScriptRunner}
 * 
 *
 */
public class DSQLScriptRunnerParm {
	/**
	 * The runner reads these values once in its constructor, so later changes to this object do
	 * not reach an existing runner. Unset fields stay null or false.
	 */
	private ContentHandler outputWriter;
	/**
	 * The same root name feeds both the DSQL variable name and the Avro root record name.
	 */
	private String inputRootName;
	private Schema inputRecordSchema;
	private String outputRootName;
	private Schema outputRecordSchema;
	private String dsqlScript;
	private boolean allowJavaCall;
	private boolean outputInvisibleElements;
	/**
	 * Keys become "$"-prefixed global variables with dots replaced by underscores.
	 */
	private Map<String, Object> executionProperties;
	/**
	 * Required by the runner, which reports status to it after every execution.
	 */
	private DSQLMapStatusHandler mapStatusHandler;
	/**
	 * Leaving this null turns off cancellation checks and progress reporting.
	 */
	private ProgressMonitor progressMonitor;

	/**
	 * Get ContentHandler which receives outputted data from DSQL Map
	 */
	public ContentHandler getOutputWriter() {
		return outputWriter;
	}
	
	/**
	 * Set ContentHandler which receives outputted data from DSQL Map
	 */
	public DSQLScriptRunnerParm setOutputWriter(ContentHandler outputWriter) {
		this.outputWriter = outputWriter;
		// Setters return this so calls can be chained.
		return this;
	}

	/**
	 * Get name of root record. This is used to initialize the first DSQLScript variable
	 */
	public String getInputRootName() {
		return inputRootName;
	}
	
	/**
	 * Set name of root record. This is used to initialize the first DSQLScript variable
	 */
	public DSQLScriptRunnerParm setInputRootName(String inputRootName) {
		this.inputRootName = inputRootName;
		return this;
	}
	
	/**
	 * Get schema for any input record
	 */
	public Schema getInputRecordSchema() {
		return inputRecordSchema;
	}
	
	/**
	 * Set schema for any input record
	 */
	public DSQLScriptRunnerParm setInputRecordSchema(Schema inputRecordSchema) {
		this.inputRecordSchema = inputRecordSchema;
		return this;
	}
	
	/**
	 * Get name of root of output record
	 */
	public String getOutputRootName() {
		return outputRootName;
	}
	
	/** 
	 * Set name of root of output record
	 */
	public DSQLScriptRunnerParm setOutputRootName(String outputRootName) {
		this.outputRootName = outputRootName;
		return this;
	}
	
	/**
	 * Get schema for any output record
	 */
	public Schema getOutputRecordSchema() {
		return outputRecordSchema;
	}
	
	/**
	 * Set schema for any output record
	 */
	public DSQLScriptRunnerParm setOutputRecordSchema(Schema outputRecordSchema) {
		this.outputRecordSchema = outputRecordSchema;
		return this;
	}
	
	/**
	 * Get DSQLScript script to execute
	 */
	public String getDsqlScript() {
		return dsqlScript;
	}
	/**
	 * Set DSQLScript script to execute
	 */
	public DSQLScriptRunnerParm setDsqlScript(String dsqlScript) {
		this.dsqlScript = dsqlScript;
		return this;
	}
	
	/**
	 * Get whether scripts are allowed to call arbitrary java functions 
	 */
	public boolean isAllowJavaCall() {
		return allowJavaCall;
	}
	/**
	 * Set whether scripts are allowed to call arbitrary java functions 
	 */
	public DSQLScriptRunnerParm setAllowJavaCall(boolean allowJavaCall) {
		this.allowJavaCall = allowJavaCall;
		return this;
	}
	
	/**
	 * Return execution properties to initialize within DSQLScript
	 */
	public Map<String, Object> getExecutionProperties() {
		return executionProperties;
	}
	
	/**
	 * Set execution properties to initialize within DSQLScript
	 */
	public DSQLScriptRunnerParm setExecutionProperties(Map<String, Object> executionProperties) {
		this.executionProperties = executionProperties;
		return this;
	}
	
	/**
	 * Get status handler to be set at end of execution
	 */
	public DSQLMapStatusHandler getMapStatusHandler() {
		return mapStatusHandler;
	}
	
	/**
	 * Set status handler to be set at end of execution
	 */
	public DSQLScriptRunnerParm setMapStatusHandler(DSQLMapStatusHandler mapStatusHandler) {
		this.mapStatusHandler = mapStatusHandler;
		return this;
	}

	/**
	 * Get progress monitor to check for cancellation
	 */
	public ProgressMonitor getProgressMonitor() {
		return progressMonitor;
	}
	
	/**
	 * Set progress monitor to check for cancellation
	 */
	public DSQLScriptRunnerParm setProgressMonitor(ProgressMonitor progressMonitor) {
		this.progressMonitor = progressMonitor;
		return this;
	}

	/**
	 * get whether to output invisible elements
	 */
	public boolean isOutputInvisibleElements() {
		return outputInvisibleElements;
	}

	/**
	 * set whether to output invisible elements
	 */
	public DSQLScriptRunnerParm setOutputInvisibleElements(boolean outputInvisibleElements) {
		this.outputInvisibleElements = outputInvisibleElements;
		return this;
	}
}
