/*
 * Holds the single key "talend.xml.namespaces"; the private constructor prevents instances.
 */
package org.talend.transform.schema;

public final class SchemaXMLConstants {

	public static final String XML_NAMESPACES = "talend.xml.namespaces";

	private SchemaXMLConstants() {
	}

}
