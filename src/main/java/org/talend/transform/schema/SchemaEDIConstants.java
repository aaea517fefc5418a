package org.talend.transform.schema;

/**
 * Values of the EDI element type key ("talend.edi.element.type"). The private constructor prevents instances.
 */
public final class SchemaEDIConstants {

	// EDI element types
	public enum EDIElementType {
		// loop whose first segment is optional
		LOOP_OPT_FIRST_SEG
	};

	private SchemaEDIConstants() {
	}

}
