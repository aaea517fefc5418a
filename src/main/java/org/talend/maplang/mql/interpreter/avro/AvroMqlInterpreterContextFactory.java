package org.talend.maplang.mql.interpreter.avro;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.avro.impl.AvroMqlInterpreterContextImpl;

/**
 * This allows to create an {@link AvroMqlInterpreterContext} object.<br/>
 * See {@link ExprLangContext} class of Expression Language module for
 * {@code exprLangContext}
 */
public class AvroMqlInterpreterContextFactory {

    public static AvroMqlInterpreterContext create() {
        // Passes a null expression-language context rather than creating a default one.
        return create(null);
    }

    public static AvroMqlInterpreterContext create(ExprLangContext exprLangContext) {
        // The context is handed to the implementation as is.
        return new AvroMqlInterpreterContextImpl(exprLangContext);
    }

}
