/*
 * Models a where clause as a wrapper around one EL expression node.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

public class WhereNode extends AbstractMqlNode implements WithELNode {

    private ELNode elNode;

    @Override
    public ELNode getELNode() {
        return elNode;
    }

    @Override
    public void setELNode(ELNode elNode) {
        // The expression goes through MqlNode.requireNonNull, tagged with the name elNode, before
        // being stored.
        this.elNode = MqlNode.requireNonNull(elNode, "elNode");
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the expression counts: two where clauses holding equal expressions are equal and
        // hash alike, whatever their inherited state.
        result = prime * result + ((elNode == null) ? 0 : elNode.hashCode());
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
        WhereNode other = (WhereNode) obj;
        if (elNode == null ? other.elNode != null : !elNode.equals(other.elNode))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "WhereNode [elNode=" + elNode + "]";
    }

}
