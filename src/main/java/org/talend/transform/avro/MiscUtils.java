package org.talend.transform.avro;

/**
 * Miscellaneous string helpers
 *
 */
public class MiscUtils {

    /**
     * Should not be instantiated
     */
    private MiscUtils() {
    }

    /**
     * @param s the text
     * @return true if the text is null, empty or only white space
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Turns the escape sequences "\n" and "\r" written as text into the newline and carriage return characters.
     * 
     * @param s the text
     * @return the unescaped text
     */
    public static String unescapeNewline(String s) {
        return s.replace("\\n", "\n").replace("\\r", "\r"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
