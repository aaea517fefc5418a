/*
 * Gives array items and record fields a single content slot: every query delegates to one
 * MultiConditionAssignContentNode, which holds the plain content and any if or else-if branches.
 * The slot starts empty, can be replaced whole once built elsewhere, and is the only basis of
 * equality, hashing and text form here, so subclasses add their own fields on top of it.
 */
package org.talend.maplang.mql.parser.model;

import java.util.List;

/**
 * Base of the nodes holding (conditional) assign content. The content node always exists, empty
 * until the parser fills it.
 */
public abstract class AbstractConditionalAssignHolder extends AbstractMqlNode implements ConditionalAssignHolder {

    private MultiConditionAssignContentNode multiCondAssignContentNode = new MultiConditionAssignContentNode();

    @Override
    public boolean hasAssignContentNode() {
        return multiCondAssignContentNode.hasAssignContentNode();
    }

    @Override
    public AssignContentNode getAssignContentNode() {
        return multiCondAssignContentNode.getAssignContentNode();
    }

    @Override
    public boolean hasConditionalAssignContentNodes() {
        return multiCondAssignContentNode.hasConditionalAssignContentNodes();
    }

    @Override
    public List<ConditionalAssignContentNode> getConditionalAssignContentNodes() {
        return multiCondAssignContentNode.getConditionalAssignContentNodes();
    }

    @Override
    public MultiConditionAssignContentNode getMultiConditionAssignContentNode() {
        return multiCondAssignContentNode;
    }

    /**
     * Replaces the content, as built apart by a query block context.
     */
    public void setMultiConditionAssignContentNode(MultiConditionAssignContentNode multiCondAssignContentNode) {
        // Null is rejected so that the delegating getters above never meet a missing content node.
        this.multiCondAssignContentNode = MqlNode.requireNonNull(multiCondAssignContentNode,
                "multiCondAssignContentNode");
    }

    @Override
    public int hashCode() {
        return multiCondAssignContentNode.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match, not instanceof, keeps an array item and a field with equal content
        // from comparing equal, and lets subclasses call this first and then cast.
        if (getClass() != obj.getClass())
            return false;
        AbstractConditionalAssignHolder other = (AbstractConditionalAssignHolder) obj;
        return multiCondAssignContentNode.equals(other.multiCondAssignContentNode);
    }

    @Override
    public String toString() {
        return "content=" + multiCondAssignContentNode;
    }

}
