/*
 * Adapts the expression-language HasValue function to the query interpreter. It reports a constant
 * boolean result schema and evaluates its single argument node itself, so that
 * MissingValueException and MqlUnknownPathException can be caught and turned into false. Otherwise
 * the answer is MqlInterpreterUtils.hasValue of the evaluated value, the same test
 * FirstPresentValue uses to skip arguments.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.builtin.HasValue;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.datum.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.MqlInterpreterUtils;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;

public class HasValueQLFunc extends HasValue implements QueryLangFunction {

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    
    @Override
    public boolean isResultSchemaConstant() {
        return true;
    }

    @Override
    public String getDescription() {
        // The message key is built from the function name, so a function named foo reads
        // DsqlFunction.description.foo.
        return Messages.getMessage("DsqlFunction.description." + getName());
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
        // Evaluation happens inside the try so that a missing value or unknown path gives false
        // instead of failing the query.
        try {
            Object value = argNode.accept(evalVisitor).getValue();
            return MqlInterpreterUtils.hasValue(value);
        } catch (MissingValueException e) {
            return false;
        } catch (MqlUnknownPathException e) {
            return false;
        }
    }
}
