/*
 * Holds the expression giving a limit clause's value. The expression is stored in valueNode but
 * exposed through the WithELNode getter and setter. Equality, hash and text depend only on it.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * Limit clause
 * 
 *
 */
public class LimitNode extends AbstractMqlNode implements WithELNode {

    /** limit value */
    private ELNode valueNode;

    @Override
    public ELNode getELNode() {
        return valueNode;
    }

    @Override
    public void setELNode(ELNode elNode) {
        // The value goes through MqlNode.requireNonNull with the label "valueNode", which matches
        // the field and not the parameter name.
        this.valueNode = MqlNode.requireNonNull(elNode, "valueNode");
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((valueNode == null) ? 0 : valueNode.hashCode());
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
        // Exact class comparison, so a subclass instance never equals a LimitNode.
        if (getClass() != obj.getClass()) {
            return false;
        }
        LimitNode other = (LimitNode) obj;
        if (valueNode == null) {
            if (other.valueNode != null) {
                return false;
            }
        } else if (!valueNode.equals(other.valueNode)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "LimitNode [valueNode=" + valueNode + "]";
    }

}
