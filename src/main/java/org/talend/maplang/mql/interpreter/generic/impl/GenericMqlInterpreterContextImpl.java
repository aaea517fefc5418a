package org.talend.maplang.mql.interpreter.generic.impl;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.MqlIOConfig;
import org.talend.maplang.mql.interpreter.impl.BaseMqlInterpreterContext;

/**
 * The context of the generic interpreter: schemas, values, reader and writer all come from its IO
 * configuration, so the base context finds the MQL schema of a value through the schema class of
 * that configuration.
 */
public class GenericMqlInterpreterContextImpl extends BaseMqlInterpreterContext<Object> {

    public GenericMqlInterpreterContextImpl(ExprLangContext exprLangContext, MqlIOConfig mqlIOConfig) {
        super(exprLangContext, mqlIOConfig);
    }

}
