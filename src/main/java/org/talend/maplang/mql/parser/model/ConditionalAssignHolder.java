package org.talend.maplang.mql.parser.model;

import java.util.List;

/**
 * A node whose value is assign content, possibly chosen by conditions: the select of a query, a
 * with clause, a record field, an array item.
 */
public interface ConditionalAssignHolder {

    /**
     * The content used when no condition holds (the else content), or the content itself when
     * there is no condition.
     */
    boolean hasAssignContentNode();

    AssignContentNode getAssignContentNode();

    /**
     * The if / else-if branches, in order.
     */
    boolean hasConditionalAssignContentNodes();

    List<ConditionalAssignContentNode> getConditionalAssignContentNodes();

    MultiConditionAssignContentNode getMultiConditionAssignContentNode();
}
