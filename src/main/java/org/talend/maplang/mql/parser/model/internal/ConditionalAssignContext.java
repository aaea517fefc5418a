/*
 * Merges the expression, block, query and condition contexts, and adds a content check and the
 * creation of nested conditional contexts.
 */
package org.talend.maplang.mql.parser.model.internal;

public interface ConditionalAssignContext extends ExpressionContext, BlockContext, QueryContext, ConditionContext {

    public boolean hasAssignContentDefined();

    public ConditionalAssignContext newNestedConditionalAssignContext();
}
