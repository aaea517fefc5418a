/*
 * Declares how a struct converter is set up and how it creates conversion commands, and builds the
 * struct path for one representation-to-representation conversion.
 */
package org.talend.transform.runtime.common;

public interface StructConverter extends CommonExecutor {
	
	StructConverter setUp(String projectName, StructLocation location, String inRepName, String outRepName, 
			String structPath, String label) throws StructConfigurationException;
	
	StructConversionCommand createStructConversionCommand(StructLocation location, String inRepName, String outRepName);
	
	/**
	 * Example: path "S", in "A", out "B" gives "S_A_TO_B".
	 */
	static String getRepToRepStructPath(String structPath, String inRepName, String outRepName) {
		return structPath + "_" + inRepName + "_TO_" + outRepName;
	}

}
