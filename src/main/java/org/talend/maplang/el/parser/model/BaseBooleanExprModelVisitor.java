package org.talend.maplang.el.parser.model;

/**
 * Answers a yes/no question about a tree: the answer is true when the visit of any node gives
 * true.
 */
public abstract class BaseBooleanExprModelVisitor extends BaseExprModelVisitor<Boolean> {

    protected BaseBooleanExprModelVisitor() {
        super();
    }

    protected BaseBooleanExprModelVisitor(ConditionalExprVisitPolicy conditionalExprVisitPolicy) {
        super(conditionalExprVisitPolicy);
    }

    @Override
    protected Boolean getDefaultValue() {
        return false;
    }

    @Override
    protected Boolean mergeValues(Boolean value1, Boolean value2) {
        return value1 || value2;
    }
}
