/*
 * Extends the shared iteration data (source, alias, index variable, let, set and where clauses)
 * with a join condition and a left-outer flag. getHighestEndLocation picks the last clause in this
 * order: the where clause first, then the later end of the let and set clauses, then the join
 * condition. Equality and hashing chain to the inherited fields before adding the two
 * join-specific ones.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.Location;

/**
 * Join node description
 * 
 *
 */
public class JoinNode extends IterationNode {

    /** join condition */
    private JoinConditionNode joinConditionNode;

    /** true if this join is a left outer join */
    private boolean leftOuter = false;

    /**
     * @return the joinConditionNode
     */
    public JoinConditionNode getJoinConditionNode() {
        return joinConditionNode;
    }

    /**
     * @param joinConditionNode
     *            the joinConditionNode to set
     */
    public void setJoinConditionNode(JoinConditionNode joinConditionNode) {
        this.joinConditionNode = MqlNode.requireNonNull(joinConditionNode, "joinConditionNode");
    }

    /**
     * @return true if this join is a left (outer) join
     */
    public boolean isLeftOuter() {
        return leftOuter;
    }

    /**
     * @param leftOuter
     *            the leftOuter to set
     */
    public void setLeftOuter(boolean leftOuter) {
        this.leftOuter = leftOuter;
    }

    /**
     * Get terminal location
     * 
     * @return location
     */
    public Location getHighestEndLocation() {
        // When a where clause exists, its end is returned at once, and the let and set ends are
        // never compared.
        if (hasWhereNode()) {
            return getWhereNode().getELNode()
                .getFullRange()
                .getEndLocation();
        }

        Location endLoc = null;

        // let nodes
        if (hasLetNodes()) {
            endLoc = getLetHighestEndLocation(getLetNodes());
        }

        // set nodes: the later of the let and set ends is kept
        if (hasSetNodes()) {
            Location setEndLoc = getSetHighestEndLocation(getSetNodes());
            // The set end wins only when it compares greater, or when there is no let end at all.
            // For example, if the let end is later than the set end, the let end stays. If the set
            // end is null, the let end is kept.
            endLoc = endLoc == null || (setEndLoc != null && setEndLoc.compareTo(endLoc) > 0) ? setEndLoc : endLoc;
        }

        if (endLoc != null) {
            return endLoc;
        }

        // This is reached only without where, let or set ends, so it needs a join condition to
        // have been set; otherwise this call throws a NullPointerException.
        return getJoinConditionNode().getELNode()
            .getFullRange()
            .getEndLocation();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((joinConditionNode == null) ? 0 : joinConditionNode.hashCode());
        // These are the same constants Boolean.hashCode uses: 1231 for true and 1237 for false.
        result = prime * result + (leftOuter ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The inherited check already rejects null and other classes and compares the source,
        // alias, index variable, let, set and where fields.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        JoinNode other = (JoinNode) obj;
        if (joinConditionNode == null) {
            if (other.joinConditionNode != null) {
                return false;
            }
        } else if (!joinConditionNode.equals(other.joinConditionNode)) {
            return false;
        }
        if (leftOuter != other.leftOuter) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        // The result looks like "JoinNode [leftOuter=false, sourceHPath=...,
        // joinConditionNode=...]".
        buf.append("JoinNode [leftOuter=" + leftOuter + ", ");

        buf.append(super.toString());

        buf.append(", joinConditionNode=")
            .append(joinConditionNode)
            .append("]");

        return buf.toString();
    }

}
