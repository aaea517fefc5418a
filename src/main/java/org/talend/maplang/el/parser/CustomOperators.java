package org.talend.maplang.el.parser;

/**
 * Every arity check defaults to false, so implementers override only the operator kinds they
 * support.
 */
public interface CustomOperators {
    default boolean isUnaryOperator(String op) {
        return false;
    }

    default boolean isBinaryOperator(String op) {
        return false;
    }

    default boolean isTernaryOperator(String op) {
        return false;
    }

    /**
     * A binary-ternary operator takes its third operand only when its second word follows.
     */
    default boolean isBinaryTernaryOperator(String op) {
        return false;
    }

    /**
     * Tells whether the function is the one behind a custom operator.
     */
    boolean isCustomOpFunction(String functionName);

    /**
     * The operator (first word or words) of the custom-operator function.
     */
    String getOperator(String functionName);

    String getCustomOpFunctionName(String op);

    int getNbrOfCustomOp(String identifier, int i);

    String getOperator(String method, int index);

    String[] getAllOperators();

}
