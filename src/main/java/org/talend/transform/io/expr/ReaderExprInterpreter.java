package org.talend.transform.io.expr;

import java.util.Map;

import org.talend.maplang.el.interpreter.api.ExprInterpreter;
import org.talend.transform.schema.SchemaExpressionConstants;

/**
 * Evaluates the expressions a schema carries (IS_PRESENT, UTIL, ...) while a reader parses its
 * input. The expression is set with the avro location and property it belongs to; operands are
 * the values the reader has read so far, keyed by avro location; variables live across
 * evaluations until {@link #cleanUp()}.
 */
public interface ReaderExprInterpreter extends ExprInterpreter {

    void setExpression(String avroloc, SchemaExpressionConstants.ExpressionProperty expressionKey, String expression);

    void setOperandValues(Map<String, Object> operandValues);

    void setOperandValue(String avroloc, Object value);

    Map<String, Object> getOperandValues();

    void setOperandOffsets(Map<String, Object> operandOffsets);

    void setOperandOffset(String avroloc, int offset);

    Map<String, Object> getVariableValues();

    void setVariableValues(Map<String, Object> variables);

    /**
     * Forgets the parsed expressions, operands, variables and element properties.
     */
    void cleanUp();

    /**
     * Forgets the parsed expressions only.
     */
    void clearModelCache();
}
