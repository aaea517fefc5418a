package org.talend.maplang.mql.interpreter.function;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * A function of the query language. Implemented together with the expression language
 * ExprLangFunction: the query interpreter may call it with the unevaluated argument nodes, and the
 * schema evaluator asks it for the schema of its result.
 */
public interface QueryLangFunction {

    /**
     * STANDARD functions compute one value from their arguments, AGGREGATION functions compute one
     * value over a stream of datums, MIXED functions are one or the other depending on their
     * arguments.
     */
    enum FunctionType {
        STANDARD, AGGREGATION, MIXED
    }

    /**
     * Calls the function with its unevaluated arguments.
     *
     * @param context the interpreter context
     * @param evalVisitor the visitor used to evaluate the arguments
     * @param argNodes the argument nodes
     * @return the result value
     */
    Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes);

    /**
     * @return true if the call must go through extendedCall for these arguments
     */
    boolean needExtendedCall(ELNode... argNodes);

    /**
     * @return true if the call with these arguments aggregates a stream of datums
     */
    boolean isAggregation(ELNode... argNodes);

    default FunctionType getFunctionType(ELNode... argNodes) {
        return isAggregation(argNodes) ? FunctionType.AGGREGATION : FunctionType.STANDARD;
    }

    /**
     * @param argSchemas the schemas of the arguments
     * @return the schema of the result
     */
    MqlSchema getResultSchema(MqlSchema... argSchemas);

    /**
     * Same as {@link #getResultSchema(MqlSchema...)}, for functions whose result schema depends on
     * the argument nodes themselves.
     */
    default MqlSchema getResultSchema(MqlSchema[] argSchemas, ExprEvalVisitor evalVisitor, ELNode[] argNodes) {
        return getResultSchema(argSchemas);
    }

    /**
     * @return true if the result schema does not depend on the argument schemas
     */
    default boolean isResultSchemaConstant() {
        return false;
    }
}
