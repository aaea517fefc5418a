/*
 * Holds the single expression of an offset clause and compares by that expression alone.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * Offset clause: the number of items skipped.
 */
public class OffsetNode extends AbstractMqlNode implements WithELNode {

    private ELNode valueNode;

    @Override
    public ELNode getELNode() {
        return valueNode;
    }

    @Override
    public void setELNode(ELNode elNode) {
        // The value passes through MqlNode.requireNonNull, under the name valueNode, before it is
        // stored.
        this.valueNode = MqlNode.requireNonNull(elNode, "valueNode");
    }

    @Override
    public int hashCode() {
        // valueNode stays null until setELNode is called, so hashing and equality accept an unset
        // node, and two unset offsets are equal.
        return (valueNode == null) ? 0 : valueNode.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OffsetNode other = (OffsetNode) obj;
        return valueNode == null ? other.valueNode == null : valueNode.equals(other.valueNode);
    }

    @Override
    public String toString() {
        return "OffsetNode [valueNode=" + valueNode + "]";
    }

}
