package org.talend.maplang.mql.parser.model.internal;

import org.talend.maplang.mql.parser.model.ExpressionNode;

/**
 * Receives assign content given by an expression.
 */
public interface ExpressionContext {

    void setExpressionNode(ExpressionNode expressionNode);

    boolean hasExpressionNode();

    ExpressionNode getExpressionNode();
}
