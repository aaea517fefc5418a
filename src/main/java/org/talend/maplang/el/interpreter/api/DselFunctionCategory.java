package org.talend.maplang.el.interpreter.api;

/**
 * Names of the categories the built-in functions are listed under.
 */
public class DselFunctionCategory {

    public static final String COMPARISON = "Comparison";

    public static final String MATHS = "Maths";

    public static final String STRING = "String";

    public static final String TEMPORAL = "Temporal";

    private DselFunctionCategory() {
    }
}
