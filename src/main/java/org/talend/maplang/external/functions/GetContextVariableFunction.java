/*
 * Implements a query-language function that reads a context variable by name from the interpreter
 * context's global variables and can convert it to a named value type. It runs through the
 * extended call, which receives the context and the unevaluated argument nodes. The result schema
 * follows the optional type argument, falling back to the interface default when only the name is
 * given.
 */
package org.talend.maplang.external.functions;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.external.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;

public class GetContextVariableFunction extends AbstractExprLangFunction implements QueryLangFunction {

    public static final String FUNCTION_NAME = "getContextVariable";

    /**
     * The first argument is the variable name; the optional second is the name of a value type.
     */
    private static final String[] ARGS_TYPES = { "string", "string" };

    public GetContextVariableFunction() {
        super(FUNCTION_NAME, RESULT_STRING_CLASS, 1, 2, ARGS_TYPES);
    }

    @Override
    public boolean isPureFunction() {
        // Reported as not pure because the result depends on the variables held by the context,
        // not only on the arguments.
        return false;
    }

    @Override
    public String getDescription() {
        return Messages.getMessage("ExternalFunction.getContextVariable.description");
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... args) {
        checkNbrOfArguments(args, 1, 2);
        ELNode nameNode = args[0];
        String variableName = nameNode.accept(evalVisitor).stringValue();
        // context variables are stored as global variables under a prefixed key
        final String key = "$context_" + variableName;
        Object value = context.getGlobalVariableValue(key);
        // Conversion happens only when the variable exists and a type is given; a missing variable
        // yields null, and the type argument is then never evaluated or checked.
        if (value != null && args.length > 1) {
            ELNode typeNode = args[1];
            String type = typeNode.accept(evalVisitor).stringValue();
            ExprValueType valueType = ExprValueType.getType(type);
            if (valueType == null) {
                throw new ExprLangFunctionException(Messages.getMessage("ExternalFunction.getContextVariable.unsupportedType",
                        type));
            }
            // The raw value is wrapped by the context's factory before conversion, so any stored
            // object can be converted to the requested type.
            ExprValue exprValue = context.getMqlExprValueFactory().create(value);
            value = exprValue.toValue(valueType);
        }
        return value;
    }

    @Override
    public boolean isAggregation(ELNode... args) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... args) {
        // Always true, so evaluation goes through extendedCall, which has the context.
        return true;
    }

    @Override
    public Object call(Object... args) throws ExprLangFunctionException {
        // A plain call has no context to read variables from, so it is rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema[] argSchemas, ExprEvalVisitor evalvisitor, ELNode[] nodes) {
        if (nodes.length > 1) {
            ELNode typeNode = nodes[1];
            // The type argument is evaluated while the schema is computed, so an unknown type name
            // fails here with the same message as at call time.
            String type = typeNode.accept(evalvisitor).stringValue();
            ExprValueType valueType = ExprValueType.getType(type);
            if (valueType == null) {
                throw new ExprLangFunctionException(Messages.getMessage("ExternalFunction.getContextVariable.unsupportedType",
                        type));
            }
            return MqlSchemaUtils.get(valueType);
        }
        return QueryLangFunction.super.getResultSchema(argSchemas, evalvisitor, nodes);
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... args) {
        return MqlSchemaConstants.STRING_SCHEMA;
    }

}
