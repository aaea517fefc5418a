/*
 * SAX handler that forwards input events into the script runner's SaxWriter and runs the DSQL
 * script once the document has ended.
 */
package org.talend.transform.runtime.dsql;

import org.talend.transform.io.SaxWriter;
import org.talend.transform.runtime.base.map.executor.WrapperContentHandler;
import org.xml.sax.SAXException;

public class DSQLMapScriptHandler extends WrapperContentHandler  {

	private final DSQLScriptRunner _runner;
	
	
	public DSQLMapScriptHandler(DSQLScriptRunner runner) {
		_runner = runner;
	}
	
	
	@Override
	public void startDocument() throws SAXException {
		// Prepare and set the content handler
		SaxWriter writer = _runner.getSaxWriter();
		// The writer is attached before startDocument is forwarded, so that first event reaches it
		// too.
		setContentHandler(writer);
		super.startDocument();
	}


	@Override
	public void endDocument() throws SAXException {
		try {
			super.endDocument();
			// The script runs only after endDocument has been forwarded, meaning all input has
			// been written. Any failure is wrapped as a SAXException.
			_runner.executeScript();
		} catch (Exception e) {
			throw new SAXException(e);
		}
		
	}
	
}
