package org.talend.transform.io.flat;

/**
 * Turns the escapes users type in flat settings into the characters they stand for.
 */
public class StringEscapeUtils {

    private StringEscapeUtils() {
    }

    /**
     * Resolves \n, \r and \t (as typed, a backslash and a letter) in a new line setting; null
     * gives the platform line separator.
     */
    public static String unescapeNewline(String s) {
        if (s == null || s.isEmpty()) {
            return System.getProperty("line.separator"); //$NON-NLS-1$
        }
        return unescapeDelimiter(s);
    }

    /**
     * Resolves \n, \r, \t, \\ and \\uXXXX in a delimiter, initiator or terminator; other text is
     * kept as it is.
     */
    public static String unescapeDelimiter(String s) {
        if (s == null || s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
            case 'n':
                sb.append('\n');
                break;
            case 'r':
                sb.append('\r');
                break;
            case 't':
                sb.append('\t');
                break;
            case '\\':
                sb.append('\\');
                break;
            case 'u':
                if (i + 4 < s.length()) {
                    try {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                        break;
                    } catch (NumberFormatException e) {
                        // not four hexadecimal digits: keep the text as it is
                    }
                }
                sb.append('\\').append(n);
                break;
            default:
                sb.append('\\').append(n);
            }
        }
        return sb.toString();
    }
}
