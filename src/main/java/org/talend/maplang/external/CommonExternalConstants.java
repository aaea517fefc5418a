/*
 * Holds the prefix string used to mark context variable names.
 */
package org.talend.maplang.external;

public class CommonExternalConstants {

	public static final String CONTEXT_VARIABLE_PREFIX = "$context_";

}
