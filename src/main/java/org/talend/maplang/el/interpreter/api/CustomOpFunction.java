package org.talend.maplang.el.interpreter.api;

/**
 * A function that can also be written as a word operator, e.g. {@code x between 1 and 5} for
 * {@code between(x, 1, 5)}. The operator words are given by position: position 0 follows the
 * first operand, position 1 (ternary operators) separates the second and third operands.
 */
public interface CustomOpFunction extends ExprLangFunction {

    enum Kind {
        /** operator then one operand */
        UNARY,
        /** operand, operator, operand */
        BINARY,
        /** binary, with an optional third operand */
        BINARY_TERNARY,
        /** operand, operator, operand, second operator, operand */
        TERNARY
    }

    Kind getKind();

    /**
     * @param position 0 for the first operator word(s), 1 for the second one of a ternary operator
     * @return the operator text at that position, lower-case, words separated by one space
     */
    String getOperator(int position);

    /**
     * @return false when the function is meant to be reached through its operator form only
     */
    boolean isVisible();
}
