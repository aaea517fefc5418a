package org.talend.maplang.el.interpreter.api;

/**
 * Makes the {@link ExprValue}s used during an evaluation.
 */
public interface ExprValueFactory {

    /**
     * @param value a raw value, or null
     * @return the value wrapped
     */
    ExprValue create(Object value);

    /**
     * @param value the text of a literal (a string literal keeps its quotes)
     * @param clazz the class of the value to read from the text
     * @return the value read
     */
    ExprValue create(String value, Class<?> clazz);
}
