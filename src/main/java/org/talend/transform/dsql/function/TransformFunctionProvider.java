package org.talend.transform.dsql.function;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.el.interpreter.api.ExprLangFunction;

/**
 * Gives the functions the map runtime adds to every DSQL script, keyed by their lower-case name (the
 * way the expression language looks functions up).
 */
public class TransformFunctionProvider {

    private TransformFunctionProvider() {
        // static utility
    }

    /**
     * @return a new map of the runtime functions, e.g. "getmapproperty"
     */
    public static Map<String, ExprLangFunction> get() {
        Map<String, ExprLangFunction> functions = new HashMap<>();
        GetMapProperty getMapProperty = new GetMapProperty();
        functions.put(getMapProperty.getName().toLowerCase(), getMapProperty);
        return functions;
    }
}
