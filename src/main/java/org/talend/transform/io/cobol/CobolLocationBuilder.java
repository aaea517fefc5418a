package org.talend.transform.io.cobol;

import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The current location is kept as a stack of names. Every end call pops without checking, so each
 * start must be paired with its own end; popping an empty stack throws EmptyStackException.
 */
public class CobolLocationBuilder extends Stack<String> {

	private static final long serialVersionUID = 1l;

	/**
	 * The lazy first group keeps everything before the final underscore and digits, so "ITEM_3"
	 * splits into "ITEM" and "3".
	 */
	private static Pattern SUFFIX_PATTERN = Pattern.compile("^(.*?)_(\\d+)$");

	/**
	 * Append the name of the root COBOL element in the current location.
	 */
	public CobolLocationBuilder startRoot(String recordSchemaName) {
		push(recordSchemaName);
		return this;
	}

	/**
	 * Remove the name of the root COBOL element from the current location.
	 */
	public CobolLocationBuilder endRoot() {
		pop();
		return this;
	}

	/**
	 * Append the name of the next descendant COBOL element in the current
	 * location. If the <code>fieldName</code> carries a numeric
	 * <code>_index</code> suffix, a <code>[position]</code> is appended to the
	 * original name, using a 1-based indexing.
	 * <p>
	 * If the <code>fieldName</code> of the element is the default Avro encoding
	 * of its <code>originalName</code>, the original name is used as is.
	 */
	public CobolLocationBuilder startField(String fieldName, String originalName) {
		push(getCobolName(fieldName, originalName));
		return this;
	}

	private String getCobolName(String fieldName, String originalName) {

		// originalName is either the actual COBOL field name or the group name
		if (fieldName.equals(toAvroName(originalName))) {
			return originalName;
		}

		// fieldName may carry a numeric suffix, catch it as the index
		Matcher m = SUFFIX_PATTERN.matcher(fieldName);
		if (m.matches()) {
			// _0 becomes position 1
			int suffix = Integer.parseInt(m.group(2));
			// For example, "ITEM_0" with original "ITEM" gives "ITEM[1]".
			return originalName + "[" + (suffix + 1) + "]";
		} else {
			return originalName;
		}
	}

	private String toAvroName(String originalName) {
		return originalName.replace('-', '_');
	}

	/**
	 * Remove the name of the previous descendant COBOL element from the
	 * current location.
	 */
	public CobolLocationBuilder endField() {
		pop();
		return this;
	}

	/**
	 * Append the name of the alternative COBOL element in the current location.
	 */
	public CobolLocationBuilder startAlternative(String alternativeName) {
		push(alternativeName);
		return this;
	}

	/**
	 * Remove the name of the alternative COBOL element from the current
	 * location.
	 */
	public CobolLocationBuilder endAlternative() {
		pop();
		return this;
	}

	/**
	 * Returns the current location.
	 */
	public String get() {
		// The root comes first, so the stack ["REC", "ITEM[2]"] gives "/REC/ITEM[2]". An empty
		// stack gives "".
		StringBuilder sb = new StringBuilder();
		for (String step : this) {
			sb.append("/" + step);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return get();
	}
}
