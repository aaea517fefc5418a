/*
 * Holds one order by key: its expression and whether it sorts descending. The query block context
 * sets the flag from the written asc or desc word, and both parts count for equality and hashing.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * One key of an order by clause: "expression [asc|desc]".
 */
public class OrderByNode extends AbstractMqlNode implements WithELNode {

    private ELNode elNode;

    /** true for a descending order */
    private boolean reversed;

    @Override
    public ELNode getELNode() {
        return elNode;
    }

    @Override
    public void setELNode(ELNode elNode) {
        this.elNode = MqlNode.requireNonNull(elNode, "elNode");
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    @Override
    public int hashCode() {
        // The flag is mixed in with the same 1231 and 1237 values that Boolean.hashCode uses. An
        // unset expression counts as 0, so an unset descending key hashes to 1231.
        return 31 * ((elNode == null) ? 0 : elNode.hashCode()) + (reversed ? 1231 : 1237);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OrderByNode other = (OrderByNode) obj;
        // Keys on the same expression with opposite directions are not equal.
        if (reversed != other.reversed)
            return false;
        return elNode == null ? other.elNode == null : elNode.equals(other.elNode);
    }

    @Override
    public String toString() {
        return "OrderByNode [elNode=" + elNode + (reversed ? ", reversed" : "") + "]";
    }

}
