package org.talend.transform.common.utils;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * String helpers
 *
 */
public class StringUtils {

    /**
     * Should not be instantiated
     */
    private StringUtils() {
    }

    /**
     * @param s the text
     * @return true if the text is null, empty or only white space
     */
    public static boolean isBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    /**
     * @param qName a qualified name such as "ns:name"
     * @return the prefix before the colon, or "" when there is none
     */
    public static String getPrefix(String qName) {
        int index = qName.indexOf(':');
        return index < 0 ? "" : qName.substring(0, index); //$NON-NLS-1$
    }

    /**
     * Resolves the Java escape sequences written as text, e.g. "\t" or "\u0009" becomes a tab.
     * 
     * @param s the text, may be null
     * @return the unescaped text
     */
    public static String unescapeAll(String s) {
        return StringEscapeUtils.unescapeJava(s);
    }
}
