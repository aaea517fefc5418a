/*
 * Keeps ordered if / else-if branches in a list that only grows through
 * addConditionalAssignContentNode, plus a nullable fallback content. Readers get an unmodifiable
 * view, so changes go through the add method, and the view still shows later additions. Equality
 * and hashing use both parts, and the order of the list matters.
 */
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Assign content chosen by conditions: the if / else-if branches in order, and the content used
 * when none holds (or the content itself when there is no branch).
 */
public class MultiConditionAssignContentNode extends AbstractMqlNode {

    /** else content, or the content when there is no branch; null until set */
    private AssignContentNode assignContentNode;

    /**
     * Starts empty and no member here replaces it. An empty list means plain content with no
     * condition.
     */
    private List<ConditionalAssignContentNode> conditionalAssignContentNodes = new ArrayList<>();

    public boolean hasAssignContentNode() {
        return assignContentNode != null;
    }

    public AssignContentNode getAssignContentNode() {
        return assignContentNode;
    }

    /**
     * Null is allowed and clears the content. MqlScriptExporter then prints only the branches.
     */
    public void setAssignContentNode(AssignContentNode assignContentNode) {
        this.assignContentNode = assignContentNode;
    }

    /**
     * Appends at the end, so branches keep the order in which they were added. This method does
     * not check for null or duplicates.
     */
    public void addConditionalAssignContentNode(ConditionalAssignContentNode conditionalAssignContentNode) {
        conditionalAssignContentNodes.add(conditionalAssignContentNode);
    }

    public boolean hasConditionalAssignContentNodes() {
        return !conditionalAssignContentNodes.isEmpty();
    }

    /**
     * Read-only view over the live list.
     */
    public List<ConditionalAssignContentNode> getConditionalAssignContentNodes() {
        return Collections.unmodifiableList(conditionalAssignContentNodes);
    }

    /**
     * The branch added last, or null when there is none.
     */
    public ConditionalAssignContentNode getLastConditionalAssignContentNode() {
        // Example: after adding b1 and then b2, this returns b2. On an empty list it returns null
        // instead of throwing.
        return conditionalAssignContentNodes.isEmpty() ? null
                : conditionalAssignContentNodes.get(conditionalAssignContentNodes.size() - 1);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((assignContentNode == null) ? 0 : assignContentNode.hashCode());
        // The list's hash depends on branch order, so the same branches added in a different order
        // are not equal.
        result = prime * result + conditionalAssignContentNodes.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MultiConditionAssignContentNode other = (MultiConditionAssignContentNode) obj;
        if (assignContentNode == null) {
            if (other.assignContentNode != null)
                return false;
        } else if (!assignContentNode.equals(other.assignContentNode))
            return false;
        return conditionalAssignContentNodes.equals(other.conditionalAssignContentNodes);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("MultiConditionAssignContentNode [");
        // Empty parts are left out, and the separating comma appears only when both parts are
        // present.
        if (!conditionalAssignContentNodes.isEmpty()) {
            buf.append("conditionalAssignContentNodes=").append(conditionalAssignContentNodes);
            if (assignContentNode != null) {
                buf.append(", ");
            }
        }
        if (assignContentNode != null) {
            buf.append("assignContentNode=").append(assignContentNode);
        }
        buf.append("]");
        return buf.toString();
    }

}
