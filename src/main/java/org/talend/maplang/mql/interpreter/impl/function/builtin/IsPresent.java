/*
 * Answers whether its single argument is present, meaning its evaluation succeeds and does not
 * produce the missing marker. Unlike Exists, it does not look at content such as emptiness or
 * fields. Only MissingValueException, MqlUnknownPathException or a value that
 * MissingDatum.isMissingValue accepts give false. It sits in the special category, reports a
 * constant boolean schema and supports only extendedCall.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlUnknownPathException;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.datum.MissingValueException;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;

public class IsPresent extends AbstractDsqlFunction {
    public static final String NAME = "isPresent";

    public IsPresent() {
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
        Object value = null;
        try {
            // Both exceptions mean the path cannot be resolved, which counts as not present rather
            // than as an error.
            value = argNode.accept(evalVisitor).getValue();
        } catch (MissingValueException e) {
            return false;
        } catch (MqlUnknownPathException e) {
            return false;
        }
        // This is the same missing test that Exists applies first, so an argument for which Exists
        // gives false may still be present here.
        return !MissingDatum.isMissingValue(value);
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Only extendedCall is supported; a direct call with already evaluated values throws.
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }
}
