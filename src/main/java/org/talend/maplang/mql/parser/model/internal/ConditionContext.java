package org.talend.maplang.mql.parser.model.internal;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.model.ConditionType;

/**
 * Receives the conditions of conditional assign content. The content given after a condition is
 * the content of that condition.
 */
public interface ConditionContext {

    /**
     * @param node the condition
     * @param range the range of the condition clause
     * @param type if or else-if
     */
    void setCondition(ELNode node, Range range, ConditionType type);
}
