/*
 * Holds one group-by key: its EL expression, an optional alias and the source range of that alias.
 * getELNode and getGroupByExprNode return the same field. Equality and hashing use the expression
 * and the alias but not the range, so two keys that differ only in where the alias was written are
 * equal.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * A key of a group by clause: "expression [as alias]".
 */
public class GroupByKeyNode extends AbstractMqlNode implements GroupByKey, WithELNode {

    private ELNode elNode;

    private String alias;

    private Range aliasRange;

    @Override
    public ELNode getELNode() {
        return elNode;
    }

    @Override
    public void setELNode(ELNode elNode) {
        // The value passes through MqlNode.requireNonNull under the name "elNode". hashCode and
        // equals still allow the field to be null, as it is before the first set.
        this.elNode = MqlNode.requireNonNull(elNode, "elNode");
    }

    /**
     * The alias and its range are set together. A null alias makes hasGroupByAlias false whatever
     * range is passed.
     */
    public void setAlias(String alias, Range aliasRange) {
        this.alias = alias;
        this.aliasRange = aliasRange;
    }

    public Range getAliasRange() {
        return aliasRange;
    }

    @Override
    public ELNode getGroupByExprNode() {
        return elNode;
    }

    @Override
    public boolean hasGroupByAlias() {
        return alias != null;
    }

    @Override
    public String getGroupByAlias() {
        return alias;
    }

    @Override
    public int hashCode() {
        // Example: a key with no alias hashes to 31 times its expression's hash, and a key with
        // neither an expression nor an alias hashes to 0.
        return 31 * ((elNode == null) ? 0 : elNode.hashCode()) + ((alias == null) ? 0 : alias.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GroupByKeyNode other = (GroupByKeyNode) obj;
        if (alias == null ? other.alias != null : !alias.equals(other.alias))
            return false;
        return elNode == null ? other.elNode == null : elNode.equals(other.elNode);
    }

    @Override
    public String toString() {
        return "GroupByKeyNode [elNode=" + elNode + (alias != null ? ", alias=" + alias : "") + "]";
    }

}
