package org.talend.transform.runtime.dsql;

import org.talend.transform.io.SaxWriter;

/**
 * Basic interface for controlling execution of DSQLScript pipeline operations
 * Conversion of objects to/from Avro is independent of Avro binary format
 * (i.e. either Data Beans or Mavro).
 *  
 *
 */
public interface DSQLScriptRunner {

	/**
	 * Accept source data as SAX event stream
	 * @return SAX stream writer for source data
	 */
	SaxWriter getSaxWriter();
	
	/**
	 * Execute DSQL script and generate output
	 */
	void executeScript();
	
}
