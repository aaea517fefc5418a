package org.talend.transform.io.utils;

import java.util.Map;

import org.talend.transform.runtime.common.PropertiesInterpolator;

/**
 * Replaces ${name} references in configuration values with execution properties.
 */
public final class ContextUtils {

    private ContextUtils() {
    }

    /**
     * An unknown name becomes an empty string; with no properties the value is returned unchanged.
     */
    public static String interpolate(String value, Map<String, Object> properties) {
        return PropertiesInterpolator.replace(properties, value);
    }
}
