/*
 * Wraps the expression that decides whether a joined item matches. JoinNode falls back to the end
 * of this expression's full range when it has no where, let or set clause. Equality and hash
 * depend only on that expression.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * Join node condition
 * 
 * 
 */
public class JoinConditionNode extends AbstractMqlNode implements WithELNode {

    /** expression node */
    private ELNode elNode;

    @Override
    public ELNode getELNode() {
        return elNode;
    }

    /**
     * Set EL node
     * 
     * @param elNode
     */
    @Override
    public void setELNode(ELNode elNode) {
        // The value goes through MqlNode.requireNonNull with the label "elNode". Until this is
        // called, getELNode returns null.
        this.elNode = MqlNode.requireNonNull(elNode, "elNode");
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((elNode == null) ? 0 : elNode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match is required, so subclasses never compare equal to this type.
        if (getClass() != obj.getClass()) {
            return false;
        }
        JoinConditionNode other = (JoinConditionNode) obj;
        if (elNode == null) {
            if (other.elNode != null) {
                return false;
            }
        } else if (!elNode.equals(other.elNode)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "JoinConditionNode [elNode=" + elNode + "]";
    }

}
