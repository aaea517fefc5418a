/*
 * Holds the single EL node that gives a piece of assign content as an expression, and bases
 * equality, hashing and the string form on that node alone.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * Assign content given by an expression.
 */
public class ExpressionNode extends AbstractMqlNode implements WithELNode {

    private ELNode elNode;

    @Override
    public ELNode getELNode() {
        return elNode;
    }

    @Override
    public void setELNode(ELNode elNode) {
        // The value passes through MqlNode.requireNonNull under the name "elNode". A node whose EL
        // node was never set still hashes to 0 and equals only another unset node of the exact
        // same class.
        this.elNode = MqlNode.requireNonNull(elNode, "elNode");
    }

    @Override
    public int hashCode() {
        return (elNode == null) ? 0 : elNode.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ExpressionNode other = (ExpressionNode) obj;
        return elNode == null ? other.elNode == null : elNode.equals(other.elNode);
    }

    @Override
    public String toString() {
        return "ExpressionNode [elNode=" + elNode + "]";
    }

}
