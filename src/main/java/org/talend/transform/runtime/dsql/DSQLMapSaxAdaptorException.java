/*
 * Unchecked exception for failures in the DSQL SAX adaptor, built from a message, a cause or both.
 */
package org.talend.transform.runtime.dsql;

public class DSQLMapSaxAdaptorException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public DSQLMapSaxAdaptorException(String message, Throwable t) {
		super(message, t);
	}
	public DSQLMapSaxAdaptorException(String message) {
		super(message);
	}
	public DSQLMapSaxAdaptorException(Throwable t) {
		super(t);
	}	
	
}
