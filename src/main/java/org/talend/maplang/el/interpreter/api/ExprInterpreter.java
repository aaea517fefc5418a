package org.talend.maplang.el.interpreter.api;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.Map;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * Evaluates one expression against stored variable values. The setters and store/remove methods
 * return this interpreter so calls can be chained. The evalAs methods use boxed return types,
 * which leaves room for null results.
 */
public interface ExprInterpreter {
    /**
     * Supplies the expression as source text.
     */
    ExprInterpreter setExpression(String expr);

    /**
     * Supplies the expression as an already parsed ELNode tree.
     */
    ExprInterpreter setModel(ELNode model);

    /**
     * @param variableName name of the variable in the expression
     * @param value value related to the name.
     * @return the current {@link org.talend.maplang.el.interpreter.api.ExprInterpreter}
     */
    ExprInterpreter storeValue(String variableName, Object value);

    /**
     * @param values map of the variables referenced in the expression
     * @return the current {@link org.talend.maplang.el.interpreter.api.ExprInterpreter}
     */
    ExprInterpreter storeValues(Map<String, Object> values);

    /**
     * Remove the value and associated variable in the expression
     *
     * @param variableName the name of the variable
     * @return the current {@link org.talend.maplang.el.interpreter.api.ExprInterpreter}
     */
    ExprInterpreter removeValue(String variableName);

    /**
     * Evaluate the expression with embedded values passed by <code>storeValue</code>
     * and return result with default raw type.
     *
     * @return result as default raw type
     */
    Object eval();

    /**
     * Evaluate the expression with embedded values passed by <code>storeValue</code>
     * and return result with boolean type.
     *
     * @return result as boolean
     */
    Boolean evalAsBoolean();

    /**
     * Evaluate the expression with embedded values passed by <code>storeValue</code>
     * and return result with integer type.
     *
     * @return result as integer
     */
    Integer evalAsInteger();

    /**
     * Evaluate the expression with embedded values passed by <code>storeValue</code>
     * and return result with double type.
     *
     * @return result as double
     */
    Double evalAsDouble();

    /**
     * Evaluate the expression with embedded values passed by <code>storeValue</code>
     * and return result with float type.
     *
     * @return result as float
     */
    Float evalAsFloat();

    /**
     * Evaluate the expression with embedded values passed by <code>storeValue</code>
     * and return result with long type.
     *
     * @return result as long
     */
    Long evalAsLong();

    /**
     * Evaluate the expression with embedded values passed by <code>storeValue</code>
     * and return result with String type.
     *
     * @return result as String
     */
    String evalAsString();

    /**
     * Evaluate the expression with embedded values passed by <code>storeValue</code>
     * and return result with BigDecimal type.
     *
     * @return result as BigDecimal
     */
    BigDecimal evalAsBigDecimal();

    /**
     * Evaluate the expression with embedded values passed by <code>storeValue</code>
     * and return result with byte[] type.
     *
     * @return result as byte[]
     */
    byte[] evalAsBytes();

    /**
     * Evaluate the expression with embedded values passed by <code>storeValue</code>
     * and return result with OffsetDateTime type.
     *
     * @return result as OffsetDateTime
     */
    OffsetDateTime evalAsDateTime();

    /**
     * Evaluate the expression with embedded values passed by <code>storeValue</code>
     * and return result with LocalDate type.
     *
     * @return result as LocalDate
     */
    LocalDate evalAsDate();

    /**
     * Evaluate the expression with embedded values passed by <code>storeValue</code>
     * and return result with LocalTime type.
     *
     * @return result as LocalTime
     */
    LocalTime evalAsTime();

    /**
     * Gets the context which is used to handle system and dynamic values.
     *
     * @return
     */
    ExprLangContext getContext();
}
