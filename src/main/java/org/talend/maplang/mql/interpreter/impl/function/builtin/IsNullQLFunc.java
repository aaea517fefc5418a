/*
 * Extends the expression-language IsNull for queries, with a constant boolean schema and its own
 * handling of the argument. For an HPATH argument, it evaluates the path and tests the value with
 * isNull, treating a missing value or unknown path as not null. Any other argument is evaluated
 * through QLFuncUtils.evaluateArgs and handed to the inherited call with the expression-language
 * context.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.builtin.IsNull;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.datum.MissingValueException;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;

public class IsNullQLFunc extends IsNull implements QueryLangFunction {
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
        // Only path arguments can hit a missing value or unknown path, so only they get the
        // exception handling.
        if (argNode.getType() == ELNodeType.HPATH) {
            try{
                Object value = argNode.accept(evalVisitor).getValue();
                return isNull(value);
            } catch (MissingValueException e) {       
                // A missing value is absent rather than null, so the answer is false.
                return false;      
            } catch (MqlUnknownPathException e) {
                // a missing path is not considered null
                return false;
            }
        } else {
            // Non-path arguments fall back to the inherited behaviour, and exceptions raised while
            // evaluating them are not caught here.
            Object[] args = QLFuncUtils.evaluateArgs(evalVisitor, argNodes);
            return call(context.getExprLangContext(), args);
        }
    }
}
