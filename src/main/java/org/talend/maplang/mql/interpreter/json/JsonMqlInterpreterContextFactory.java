package org.talend.maplang.mql.interpreter.json;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.MqlIOConfig;
import org.talend.maplang.mql.interpreter.json.impl.JsonMqlInterpreterContextImpl;

/**
 * className is a factory to get an instance of a JsonMqlInterpreterContext
 */
public class JsonMqlInterpreterContextFactory {

    /**
     * Creates a new JsonMqlInterpreterContext instance. Use this instead of creating JsonMqlInterpreterContext
     * directly.
     * 
     * @return A new JsonMqlInterpreterContext instance
     */
    public static JsonMqlInterpreterContext create() {
        // Passes a null ExprLangContext, whereas JsonMqlInterpreterFactory.create() builds a new
        // ExprLangContext instead.
        return create(null);
    }

    /**
     * Creates a new JsonMqlInterpreterContext instance. Use this instead of creating JsonMqlInterpreterContext
     * directly.
     * 
     * @param exprLangContext The context to propagate to the expression language used in mapping functions expressions
     * @return The current JsonMqlInterpreterContext instance
     */
    public static JsonMqlInterpreterContext create(ExprLangContext exprLangContext) {
        // The context gets a new default JsonMqlIOConfig that does not store full custom schema
        // definitions in the Mql schema.
        return new JsonMqlInterpreterContextImpl(exprLangContext);
    }

    /**
     * Creates a new JsonMqlInterpreterContext instance. Use this instead of creating JsonMqlInterpreterContext
     * directly.
     * 
     * @param exprLangContext The context to propagate to the expression language used in mapping functions expressions
     * @param mqlIOConfig The MqlIOConfig with the readers and writers to use
     * @return The current JsonMqlInterpreterContext instance
     */
    public static JsonMqlInterpreterContext create(ExprLangContext exprLangContext, MqlIOConfig mqlIOConfig) {
        // The given config replaces the default JsonMqlIOConfig, so its readers and writers are
        // the ones used.
        return new JsonMqlInterpreterContextImpl(exprLangContext, mqlIOConfig);
    }

}
