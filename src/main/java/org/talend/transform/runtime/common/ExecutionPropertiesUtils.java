package org.talend.transform.runtime.common;

import java.util.Map;

/**
 * Reads and writes the standard execution properties of a command. A property value may be a
 * Boolean or its string form ("true"/"false"). Every method accepts a null map: reads then give the
 * default and writes do nothing.
 */
public class ExecutionPropertiesUtils {

    /**
     * Property holding the path of the single output element to write; when set, only that
     * element of the output is written.
     */
    public static final String OUTPUT_SINGLE_ELEM_XPATH_PROPERTY = "org.talend.transform.io.outputSingleElemXPath";

    private ExecutionPropertiesUtils() {
    }

    /**
     * @return value of {@link CommonConstants#IGNORE_SKIP_LINES_PROPERTY}, false when absent
     */
    public static boolean ignoreSkipLines(Map<String, Object> executionProperties) {
        return getBoolean(executionProperties, CommonConstants.IGNORE_SKIP_LINES_PROPERTY);
    }

    /**
     * @return value of {@link CommonConstants#ALLOW_JAVA_CALL_PROPERTY}, false when absent
     */
    public static boolean isAllowJavaCall(Map<String, Object> executionProperties) {
        return getBoolean(executionProperties, CommonConstants.ALLOW_JAVA_CALL_PROPERTY);
    }

    /**
     * Stores {@link CommonConstants#ALLOW_JAVA_CALL_PROPERTY} as a Boolean.
     */
    public static void setAllowJavaCall(Map<String, Object> executionProperties, boolean allowJavaCall) {
        if (executionProperties != null) {
            executionProperties.put(CommonConstants.ALLOW_JAVA_CALL_PROPERTY, allowJavaCall);
        }
    }

    /**
     * @return value of {@link #OUTPUT_SINGLE_ELEM_XPATH_PROPERTY} as a string, null when absent
     */
    public static String getOutputSingleElemXPath(Map<String, Object> executionProperties) {
        Object value = (executionProperties == null) ? null : executionProperties.get(OUTPUT_SINGLE_ELEM_XPATH_PROPERTY);
        return (value == null) ? null : value.toString();
    }

    private static boolean getBoolean(Map<String, Object> executionProperties, String key) {
        Object value = (executionProperties == null) ? null : executionProperties.get(key);
        return (value != null) && Boolean.parseBoolean(value.toString().trim());
    }
}
