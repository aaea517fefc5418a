/*
 * String variant of leading-character removal: the default output is an empty string, and
 * getOutput hands back its argument unchanged.
 */
package org.talend.transform.dataquality.datamasking.functions;

/**
 * Class implements computing key masking operation
 * 
 *
 */
public class RemoveFirstCharsString extends RemoveFirstChars<String> {

	private static final long serialVersionUID = 9025405180061771063L;

	@Override
	protected String getDefaultOutput() {
		return "";
	}
	
	@Override
	protected String getOutput(String s) {
		return s;
	}

}
