package org.talend.transform.runtime.dsql;

import org.talend.maplang.el.parser.DslEscapeUtils;

/**
 * Names of the DSQL variables that hold the map's input and output roots.
 *
 */
public class DSQLNamingUtils {

	private DSQLNamingUtils() {
		// static utility
	}

	/**
	 * Get the DSQL name of a root. A name made only of characters allowed in a DSQL path
	 * (letters, digits, '_', '$', '@', '#') is kept as it is; any other character is escaped as
	 * \\uXXXX, the form a script gets when it writes the name between back-ticks.
	 * 
	 * @param rootName Root name of the map input or output
	 * @return DSQL variable name of the root (null for a null name)
	 */
	public static String toDSQLName(String rootName) {
		if (rootName == null) {
			return null;
		}
		return DslEscapeUtils.escapeFieldName(rootName);
	}
}
