package org.talend.maplang.mql.interpreter.function;

/**
 * Categories of the query language functions (as returned by getDefaultCategory).
 */
public class DsqlFunctionCategory {

    public static final String AGGREGATE = "Aggregate";

    public static final String MATHS = "Maths";

    public static final String SPECIAL = "Special";

    private DsqlFunctionCategory() {
    }
}
