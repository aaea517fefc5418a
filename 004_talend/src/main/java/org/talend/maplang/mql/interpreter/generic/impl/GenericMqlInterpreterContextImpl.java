package org.talend.maplang.mql.interpreter.generic.impl;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.MqlIOConfig;
import org.talend.maplang.mql.interpreter.impl.BaseMqlInterpreterContext;

/**
 * The context of a generic interpreter: everything of the data format comes from its IO
 * configuration.
 */
public class GenericMqlInterpreterContextImpl extends BaseMqlInterpreterContext<Object> {

    public GenericMqlInterpreterContextImpl(ExprLangContext exprLangContext, MqlIOConfig mqlIOConfig) {
        super(exprLangContext, mqlIOConfig);
    }
}
