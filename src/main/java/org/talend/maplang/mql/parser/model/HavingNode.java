/*
 * Holds the one expression of a having clause; GroupByNode reads that expression's full range to
 * find where a group-by ends. Equality, hash and text are built only from this expression, which
 * stays null until setELNode is called.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * Having clause
 * 
 *
 */
public class HavingNode extends AbstractMqlNode implements WithELNode {

    /** expression */
    private ELNode elNode;

    @Override
    public void setELNode(ELNode elNode) {
        // The value goes through MqlNode.requireNonNull with the label "elNode", and what that
        // call returns is stored.
        this.elNode = MqlNode.requireNonNull(elNode, "elNode");
    }

    @Override
    public ELNode getELNode() {
        return elNode;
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
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // This compares exact classes rather than using instanceof, so an instance of a subclass
        // never equals a plain HavingNode.
        if (getClass() != obj.getClass())
            return false;
        HavingNode other = (HavingNode) obj;
        if (elNode == null) {
            if (other.elNode != null)
                return false;
        } else if (!elNode.equals(other.elNode))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "HavingNode [elNode=" + elNode + "]";
    }

}
