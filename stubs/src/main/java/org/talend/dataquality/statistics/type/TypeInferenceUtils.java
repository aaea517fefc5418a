// Stand-in for the data-quality library's type inference helpers, which no registry serves: they tell
// whether a text value reads as an integer, a decimal number or a boolean.
package org.talend.dataquality.statistics.type;

import java.util.regex.Pattern;

public final class TypeInferenceUtils {

    private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");

    private static final Pattern DOUBLE =
            Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?|[+-]?(NaN|Infinity)");

    private TypeInferenceUtils() {
    }

    public static boolean isInteger(String value) {
        return value != null && INTEGER.matcher(value.trim()).matches();
    }

    /** Integers are decimal numbers too. */
    public static boolean isDouble(String value) {
        return value != null && DOUBLE.matcher(value.trim()).matches();
    }

    public static boolean isBoolean(String value) {
        return value != null && ("true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim()));
    }
}
