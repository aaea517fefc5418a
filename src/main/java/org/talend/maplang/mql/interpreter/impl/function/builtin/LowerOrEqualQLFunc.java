/*
 * Exposes the expression-language lowerOrEqual comparison to the query interpreter as a function
 * that does not aggregate and has a boolean result schema. It reports no need for an extended
 * call, and its extendedCall only throws, so evaluation relies on the inherited behaviour.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.builtin.LowerOrEqual;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * query language lowerOrEqual function.
 */
public class LowerOrEqualQLFunc extends LowerOrEqual implements QueryLangFunction {

    public LowerOrEqualQLFunc() {
        super();
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return false;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // This matches needExtendedCall returning false; calling it anyway throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

}
