/*
 * Adds an optional join and an optional group by to the iteration inherited from
 * NestedIterationNode. MqlScriptExporter prints the source, then the unnest chain, then the join,
 * then the group by. Both added parts are plain nullable fields, and each has method only tests
 * for null.
 */
package org.talend.maplang.mql.parser.model;

/**
 * The from clause of a select: its source iteration, with the unnest chain, the join and the group
 * by that follow it.
 */
public class FromNode extends NestedIterationNode {

    private JoinNode joinNode;

    private GroupByNode groupByNode;

    public boolean hasJoinNode() {
        return joinNode != null;
    }

    public JoinNode getJoinNode() {
        return joinNode;
    }

    public void setJoinNode(JoinNode joinNode) {
        // Null is accepted and clears the join, which makes hasJoinNode false. The same holds for
        // setGroupByNode.
        this.joinNode = joinNode;
    }

    public boolean hasGroupByNode() {
        return groupByNode != null;
    }

    public GroupByNode getGroupByNode() {
        return groupByNode;
    }

    public void setGroupByNode(GroupByNode groupByNode) {
        this.groupByNode = groupByNode;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((groupByNode == null) ? 0 : groupByNode.hashCode());
        result = prime * result + ((joinNode == null) ? 0 : joinNode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The extra fields are compared only after the inherited comparison has returned true, and
        // the cast below relies on that result. A null field matches only a null field.
        if (!super.equals(obj)) {
            return false;
        }
        FromNode other = (FromNode) obj;
        if (groupByNode == null ? other.groupByNode != null : !groupByNode.equals(other.groupByNode)) {
            return false;
        }
        return joinNode == null ? other.joinNode == null : joinNode.equals(other.joinNode);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("FromNode [");
        buf.append(super.toString());
        // Absent parts are left out of the text rather than printed as null.
        if (joinNode != null) {
            buf.append(", joinNode=").append(joinNode);
        }
        if (groupByNode != null) {
            buf.append(", groupByNode=").append(groupByNode);
        }
        return buf.append("]").toString();
    }

}
