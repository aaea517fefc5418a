package org.talend.transform.io.flat;

import java.util.List;

/**
 * Printing helpers for stop lists and stop strings in messages and traces.
 */
public class StopListPrintUtils {

    private StopListPrintUtils() {
    }

    /**
     * Makes control characters visible: new line as \n, carriage return as \r, tab as \t, other
     * characters below a space and the end of input as \\uXXXX.
     */
    public static String escapeForPrint(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            default:
                if (c < ' ' || c == '\uFFFF') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * The stops of a list, one per line after a "[" (the caller closes it).
     */
    public static String listToString(List<StopElem> list) {
        StringBuilder sb = new StringBuilder("[");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(list.get(i));
            }
        }
        return sb.toString();
    }

    /**
     * @return n spaces
     */
    public static String indent(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
