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

    String getCustomOpFunctionName(String op);

    int getNbrOfCustomOp(String identifier, int i);

    String getOperator(String method, int index);

    String[] getAllOperators();

}
