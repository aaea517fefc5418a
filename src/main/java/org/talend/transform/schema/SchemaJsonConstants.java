/*
 * Holds the single key "talend.json.matching".
 */
package org.talend.transform.schema;

public class SchemaJsonConstants {

	public static final String JSON_REP_MATCHING = "talend.json.matching";

}
