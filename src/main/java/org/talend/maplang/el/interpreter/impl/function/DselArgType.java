package org.talend.maplang.el.interpreter.impl.function;

import java.util.Arrays;

/**
 * Argument type lists shared by the built-in functions. The type names in use are string, number,
 * boolean, bytes, date, time, datetime, array and any.
 */
public class DselArgType {

    public static final String[] STRING_ARRAY_2 = { "string", "string" };

    public static final String[] STRING_ARRAY_3 = { "string", "string", "string" };

    public static final String[] NUMBER_ARRAY_2 = { "number", "number" };

    public static final String[] ANY_ARRAY_2 = { "any", "any" };

    private DselArgType() {
    }

    /**
     * @param nbrOfArgs number of arguments
     * @return "string" for each argument
     */
    public static String[] getStringInArray(int nbrOfArgs) {
        String[] types = new String[nbrOfArgs];
        Arrays.fill(types, "string");
        return types;
    }
}
