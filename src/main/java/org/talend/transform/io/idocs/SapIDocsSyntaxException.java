package org.talend.transform.io.idocs;

/**
 * An IDoc line that does not fit the IDoc schema (for example a data segment the schema does not
 * know). The reader turns it into a SAXParseException located at the line.
 */
public class SapIDocsSyntaxException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SapIDocsSyntaxException(String message) {
		super(message);
	}
}
