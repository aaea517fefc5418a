/*
 * Answers whether its single argument evaluates to an array. The argument node is evaluated
 * through the visitor, and only an MqlExprValue that is not missing and reports itself as an array
 * gives true. It is placed in the special category, has a constant boolean schema, and rejects the
 * plain call path.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;

public class IsArray extends AbstractDsqlFunction {
    public static final String NAME = "isArray";

    public IsArray() {
        super(NAME, RESULT_BOOLEAN_CLASS,1, new String[]{"any"});
    }
    
    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.SPECIAL;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public boolean isResultSchemaConstant() {
        return true;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes){
        return false;
    }
    @Override
    public boolean needExtendedCall(ELNode... argNodes){
        return true;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        ELNode argNode = argNodes[0];
        // Exceptions thrown while evaluating the argument are not caught here, unlike in IsPresent
        // and HasValueQLFunc.
        ExprValue exprValue = argNode.accept(evalVisitor);
        if (exprValue instanceof MqlExprValue) {
            MqlExprValue mqlExprValue = (MqlExprValue) exprValue;
            // Missing is tested first, so a missing value never counts as an array, whatever
            // isArray would say about it.
            return (!mqlExprValue.isMissing())&& mqlExprValue.isArray();
        }
        // Values that are not MqlExprValue wrappers are never treated as arrays by this function.
        return false;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Only extendedCall is supported; a direct call with already evaluated values throws.
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }
}
