package org.talend.maplang.mql.interpreter.avro;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.avro.impl.AvroMqlInterpreterImpl;

/**
 * This allows to create a {@link AvroMqlInterpreter} object.<br/>
 * If no context is provided, a default context is created.<br/>
 * See {@link ExprLangContext} class of Expression Language module for
 * {@code exprLangContext}
 */
public class AvroMqlInterpreterFactory {

    /**
     * Utility class, thus no constructor
     */
    private AvroMqlInterpreterFactory() {
        super();
    }

    public static AvroMqlInterpreter create() {
        // Unlike the context factory, this builds a fresh ExprLangContext instead of passing null.
        return create(new ExprLangContext());
    }

    public static AvroMqlInterpreter create(ExprLangContext exprLangContext) {
        return new AvroMqlInterpreterImpl(exprLangContext);
    }

    public static AvroMqlInterpreter create(AvroMqlInterpreterContext interpreterContext) {
        // Reuses an already prepared context instead of creating one from an expression-language
        // context.
        return new AvroMqlInterpreterImpl(interpreterContext);
    }

}
