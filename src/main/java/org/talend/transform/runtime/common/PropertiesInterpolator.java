/*
 * Expands ${name} placeholders in a string from either a property map or the JVM system
 * properties. Both paths go through one private replace that takes a lookup callback, decodes
 * URL-encoded braces first, and turns unknown names into empty text.
 */
package org.talend.transform.runtime.common;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertiesInterpolator {

    /**
     * The captured name may not contain '$' or '{', so in "${a${b}}" only "${b}" matches.
     */
    protected static final String PARM_REGEX = "\\$\\{([^\\$\\{]+?)\\}";

    protected static Pattern pattern = Pattern.compile(PARM_REGEX);

    /*
     * Variables that are based on other variables are not supported. This is
     * fuzzy and error prone; it keeps the code simple.
     */
    private static interface ValueProvider {
        String get(String key);
    }

    public static String replace(Map<String, Object> props, final String string) {

        if (string == null) {
            return null;
        }

        if (props == null) {
            return string;
        }
        
        // Looked-up values are cast to String, so each key the text refers to must map to a String
        // or be absent.
        return replace(string, new ValueProvider() {
        
            @Override
            public String get(String key) {

                return (String) props.get(key);
            }
        });
    }

    public static String replace(final String string) {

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

    private static String replace(String string, ValueProvider provider) {

        // decode URL-encoded braces before interpolating
        String fixedString = string.replace("%7B", "{").replace("%7D", "}");
        // Without a '$' no placeholder can match, so the decoded string is returned directly.
        if (fixedString.indexOf('$') > -1) {
            String parameterizedQuery = fixedString;
            Matcher matcher = pattern.matcher(parameterizedQuery);
            // Names are found in the unmodified text while replacements go into fixedString, so
            // inserted values are never scanned again. Every occurrence is replaced on the first
            // match, e.g. "${x}-${x}" with x=1 gives "1-1".
            while (matcher.find()) {
                String variableName = matcher.group(1);
                String value = provider.get(variableName);

                if (value == null) {
                    value = "";
                }

                fixedString = fixedString.replace("${" + variableName + "}", value);
            }
            return fixedString;
        } else {
            return fixedString;
        }
    }

}
