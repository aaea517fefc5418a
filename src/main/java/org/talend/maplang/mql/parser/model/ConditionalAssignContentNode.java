/*
 * Adds to assign content the condition under which it applies, the branch kind (if or else if) and
 * the range of the condition clause. The condition and its kind are set together, and a node whose
 * condition was never set has hasConditionNode false. Equality and hashing add the condition and
 * its kind to the inherited content slots, but not the range.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * A branch of conditional assign content: its condition and the content it gives when the
 * condition holds.
 */
public class ConditionalAssignContentNode extends AssignContentNode {

    private ELNode conditionNode;

    private ConditionType conditionType;

    /** range of the condition clause, as "if (c)" */
    private Range conditionRange;

    /**
     * Setting both at once keeps the expression and its kind in step; a null condition leaves
     * hasConditionNode false.
     */
    public void setConditionNode(ELNode conditionNode, ConditionType conditionType) {
        this.conditionNode = conditionNode;
        this.conditionType = conditionType;
    }

    public boolean hasConditionNode() {
        return conditionNode != null;
    }

    public ELNode getConditionNode() {
        return conditionNode;
    }

    public ConditionType getConditionType() {
        return conditionType;
    }

    public Range getConditionRange() {
        return conditionRange;
    }

    public void setConditionRange(Range conditionRange) {
        this.conditionRange = conditionRange;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((conditionNode == null) ? 0 : conditionNode.hashCode());
        result = prime * result + ((conditionType == null) ? 0 : conditionType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        ConditionalAssignContentNode other = (ConditionalAssignContentNode) obj;
        if (conditionNode == null) {
            if (other.conditionNode != null)
                return false;
        } else if (!conditionNode.equals(other.conditionNode))
            return false;
        return conditionType == other.conditionType;
    }

    @Override
    public String toString() {
        // Printed as, for instance, "ConditionalAssignContentNode [IF cond: content]", where the
        // content part is the first filled slot of the base.
        return "ConditionalAssignContentNode [" + conditionType + " " + conditionNode + ": " + super.toString() + "]";
    }

}
