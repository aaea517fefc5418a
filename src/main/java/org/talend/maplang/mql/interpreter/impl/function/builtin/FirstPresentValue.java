/*
 * Returns the first of its arguments that holds a value, evaluating them left to right and
 * stopping at the first hit. An argument counts as absent when MqlInterpreterUtils.hasValue
 * rejects its value, or when evaluating it throws MissingValueException or
 * MqlUnknownPathException. If every argument is absent, the result is MissingDatum.VALUE. Only
 * extendedCall works; the plain call path always throws.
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
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.datum.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.MqlInterpreterUtils;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;

public class FirstPresentValue extends AbstractDsqlFunction {

    public static final String NAME = "firstPresentValue";

    public FirstPresentValue() {
        super(NAME, RESULT_ANY_CLASS, 1, new String[]{"any"});
    }

    @Override

    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // With no argument schemas the result is the unknown schema. Otherwise the schemas are
        // folded left to right: the first is taken as is and each later one is appended with
        // convertToChoiceIfNeededAndAppend, so for schemas A, B, C the result is that call applied
        // to A and B, then to the result and C.
        MqlSchema valueSchema = null;
        if (argSchemas.length < 1) {
            return MqlSchemaConstants.getUnknownSchema();
        }
        for (MqlSchema argSchema : argSchemas) {
            if (valueSchema == null) {
                valueSchema = argSchema;
            } else {
                valueSchema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(valueSchema, argSchema);
            }
        }
        return valueSchema;
    }

    @Override
    public boolean isAggregation(ELNode... args) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... args){
        return true;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Only extendedCall is supported; a direct call with already evaluated values throws.
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkMinimalNbrOfArguments(argNodes, 1);
        Object value = null;
        // Arguments after the first one that holds a value are never evaluated, so their
        // exceptions or side effects do not occur. For (a.x, b, c), if a.x is an unknown path and
        // b has a value, b is returned and c is never evaluated.
        for (ELNode argNode : argNodes) {
            try {
                value = argNode.accept(evalVisitor).getValue();
                if (!MqlInterpreterUtils.hasValue(value)) {
                    continue;
                } else {
                    return value;
                }
            } catch (MissingValueException e) {
                // treated as absent, try the next argument
            } catch (MqlUnknownPathException e) {
                // treated as absent, try the next argument
            }
        }
        // Reached only when every argument was absent, so the caller sees a missing datum rather
        // than null.
        return MissingDatum.VALUE;
    }
}
