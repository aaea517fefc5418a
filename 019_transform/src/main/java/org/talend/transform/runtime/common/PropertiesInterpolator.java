/*
 * Substitutes ${name} placeholders in a string, taking values either from a caller's map or from
 * JVM system properties; both public entry points wrap their source in a ValueProvider and pass it
 * to one private loop.
 */
package org.talend.transform.runtime.common;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertiesInterpolator {

	/**
	 * The captured name may not contain '$' or '{', so in "${a${b}}" only "${b}" matches and is
	 * replaced.
	 */
	protected static final String PARM_REGEX = "\\$\\{([^\\$\\{]+?)\\}";

	protected static Pattern pattern = Pattern.compile(PARM_REGEX);

	public static String replace(Map<String, Object> props, String string) {
		if (string == null) {
			return null;
		}
		if (props == null) {
			return string;
		}
			
		return replace(string, new ValueProvider() {
			@Override
			public String get(String key) {
				// The cast throws ClassCastException if a map value is of any other type.
				return (String) props.get(key);
			}
		});
	}

	public static String replace(String string) {
		if (string == null) {
			return null;
		}
		
		return replace(string, new ValueProvider() {
			@Override
			public String get(String key) {
				return System.getProperty(key);
			}
		});
	}

	private static String replace(String input, ValueProvider provider) {
		// Percent-encoded braces are decoded first, so "$%7Bx%7D" is treated as "${x}".
		String fixedString = input.replace("%7B", "{").replace("%7D", "}");
		if (fixedString.indexOf('$') > -1) {
			String parameterizedQuery = fixedString;
			Matcher matcher = pattern.matcher(parameterizedQuery);

			while (matcher.find()) {
				String variableName = matcher.group(1);
				String value = provider.get(variableName);
				if (value == null) {
					value = ""; //$NON-NLS-1$
				}
				// Replaces every occurrence of that placeholder at once, and a missing key yields
				// an empty string: "a${x}b" becomes "ab".
				fixedString = fixedString.replace("${" + variableName + "}", value);//$NON-NLS-1$ //$NON-NLS-2$
			}
			return fixedString;
		} 
		return fixedString;
	}
	
	private interface ValueProvider {
		String get(String key);
	}
}
