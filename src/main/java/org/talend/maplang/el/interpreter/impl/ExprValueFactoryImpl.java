/*
 * Each call builds a new ExprValueImpl, so this factory keeps no state and returns no shared
 * value.
 */
package org.talend.maplang.el.interpreter.impl;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;

/**
 * Default factory: makes {@link ExprValueImpl}s.
 */
public class ExprValueFactoryImpl implements ExprValueFactory {

    @Override
    public ExprValue create(Object value) {
        return new ExprValueImpl(value);
    }

    @Override
    public ExprValue create(String value, Class<?> clazz) {
        // ExprValueImpl itself reads the literal text as the given class.
        return new ExprValueImpl(value, clazz);
    }
}
