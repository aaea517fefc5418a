/*
 * Groups two inner error handlers that only log. One covers the SAX writer's errors and warnings,
 * and the other covers the SAX reader's warnings, errors and fatal errors. No handler throws, so
 * reporting a problem does not by itself raise an exception to the reader or writer.
 */
package org.talend.transform.runtime.dsql;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.SaxWriterError;
import org.talend.transform.io.SaxWriterErrorHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handlers that log the errors reported by the SAX reader and writer.
 * 
 */
public class DSQLMapSaxAdaptorBase {

	private final static Logger LOG = LoggerFactory.getLogger(DSQLMapSaxAdaptorBase.class) ;

	/**
	 * Both handlers are inner, non-static classes, so creating one needs an enclosing
	 * DSQLMapSaxAdaptorBase instance.
	 */
	public class WriterErrorHandler implements SaxWriterErrorHandler {

		@Override
		public void error(SaxWriterError error) {
			LOG.error(error.getMessage());				
		}

		@Override
		public void warning(SaxWriterError warning) {
			LOG.error(warning.getMessage());				
		}

	}

	public class ReaderErrorHandler implements ErrorHandler {

		@Override
		public void warning(SAXParseException exception) throws SAXException {
			// The reader handlers pass the exception to the logger so its stack trace is kept with
			// the message.
			LOG.warn(exception.getMessage(), exception);
		}

		@Override
		public void error(SAXParseException exception) throws SAXException {
			LOG.error(exception.getMessage(), exception);
		}

		@Override
		public void fatalError(SAXParseException exception) throws SAXException {
			LOG.error(exception.getMessage(), exception);
		}
	}
}
