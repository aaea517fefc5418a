package org.talend.maplang.mql.interpreter.json;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.json.impl.JsonMqlInterpreterImpl;

/**
 * className is a factory to get an instance of a JsonMqlInterpreter
 */
public class JsonMqlInterpreterFactory {

    /**
     * Only the static create methods are meant to be used, so no instances are made.
     */
    private JsonMqlInterpreterFactory() {
    }

    /**
     * Creates a new JsonMqlInterpreter instance. Use this instead of creating JsonMqlInterpreterImpl directly.
     * 
     * @return The current JsonMqlInterpreter instance
     */
    public static JsonMqlInterpreter create() {
        // Always supplies a fresh ExprLangContext, so each interpreter made here gets its own
        // rather than a null one.
        return create(new ExprLangContext());
    }

    /**
     * Creates a new JsonMqlInterpreter instance. Use this instead of creating JsonMqlInterpreterImpl directly.
     * 
     * @param exprLangContext The context to propagate to the expression language used in mapping functions expressions
     * @return The current JsonMqlInterpreter instance
     */
    public static JsonMqlInterpreter create(ExprLangContext exprLangContext) {
        return new JsonMqlInterpreterImpl(exprLangContext);
    }

    /**
     * Creates a new JsonMqlInterpreter instance. Use this instead of creating JsonMqlInterpreterImpl directly.
     * 
     * @param interpreterContext The interpreter context
     * @return The current JsonMqlInterpreter instance
     */
    public static JsonMqlInterpreter create(JsonMqlInterpreterContext interpreterContext) {
        // Settings already made on the given context, such as the schema builder mode, carry into
        // the interpreter.
        return new JsonMqlInterpreterImpl(interpreterContext);
    }

}
