package org.talend.transform.io.json.input;

import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonPrimitiveModel;

/**
 * Evaluates the schema expressions of the JSON models and keeps the operand values they read.
 */
public interface JsonExprInterpreter {

    /**
     * @return the value of the model's IS_PRESENT expression
     */
    boolean evalIsPresent(JsonModel<?> model);

    /**
     * Evaluates the model's UTIL expression for its effects.
     */
    void evalUtilExpression(JsonModel<?> model);

    /**
     * Keeps the value of an operand that was emitted.
     */
    void storeEmittedOperandValue(JsonPrimitiveModel<?> model, String saxValue);

    /**
     * Keeps the value of an operand of a value not emitted yet (an alternative being tried),
     * until {@link #cleanTransientOperandValues()}.
     */
    void storeTransientOperandValue(JsonPrimitiveModel<?> model, String saxValue);

    void cleanTransientOperandValues();
}
