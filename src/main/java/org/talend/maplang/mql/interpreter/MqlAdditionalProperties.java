package org.talend.maplang.mql.interpreter;

/**
 * Extra properties a host hands to the functions of a script through the interpreter context.
 */
public interface MqlAdditionalProperties {

    /**
     * @param name the property name
     * @return the property value, or null if not set
     */
    Object getProperty(String name);
}
