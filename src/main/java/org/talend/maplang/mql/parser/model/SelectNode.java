/*
 * Models one select clause with its optional from, order by, limit and offset parts and a
 * map-entry flag, on top of the conditional assignment content inherited from its parent. Order-by
 * entries live in a LinkedList that stays null until the first add or set, so readers go through
 * hasOrderByNode or getOrderByNodesSize rather than the list itself. The map-entry flag is what
 * QueryNode compares to keep all selects of one query the same kind.
 */
package org.talend.maplang.mql.parser.model;

import java.util.LinkedList;

/**
 * Define the "select" node. Valid formats are : <br/>
 * - "select expression" <br/>
 * - "select expression from "
 */
public class SelectNode extends AbstractConditionalAssignHolder {

    private FromNode fromNode;

    /**
     * Null until addOrderByNode or setOrderByNodes is called. Entries keep the order in which they
     * were added.
     */
    private LinkedList<OrderByNode> orderByNodes;

    /** Not null when a limit clause is specified */
    private LimitNode limitNode;

    /** Not null when an offset clause is specified */
    private OffsetNode offsetNode;

    /**
     * False for a plain select. QueryNode.addSelectNode reads it to reject mixing kinds.
     */
    private boolean mapEntry;

    public FromNode getFromNode() {
        return fromNode;
    }

    public boolean hasFromNode() {
        return fromNode != null;
    }

    public void setFromNode(FromNode fromNode) {
        this.fromNode = MqlNode.requireNonNull(fromNode, "fromNode");
    }

    public boolean hasOrderByNode() {
        return orderByNodes != null && !orderByNodes.isEmpty();
    }

    public LinkedList<OrderByNode> getOrderByNodes() {
        // Returns the field itself, possibly null, so callers that change the list change this
        // node.
        return orderByNodes;
    }

    public int getOrderByNodesSize() {
        return orderByNodes == null ? 0 : orderByNodes.size();
    }

    public void setOrderByNodes(LinkedList<OrderByNode> orderByNodes) {
        // Stores the given list as is, so a null list and an empty list both make hasOrderByNode
        // false.
        this.orderByNodes = orderByNodes;
    }

    public void addOrderByNode(OrderByNode orderByNode) {
        // Created lazily so selects without order by keep a null list.
        if (orderByNodes == null) {
            orderByNodes = new LinkedList<>();
        }
        orderByNodes.add(orderByNode);
    }

    public boolean hasLimitNode() {
        return limitNode != null;
    }

    public LimitNode getLimitNode() {
        return limitNode;
    }

    public void setLimitNode(LimitNode limitNode) {
        // Null clears the clause, and hasLimitNode then returns false.
        this.limitNode = limitNode;
    }

    public void setOffsetNode(OffsetNode offsetNode) {
        this.offsetNode = offsetNode;
    }

    public boolean hasOffsetNode() {
        return offsetNode != null;
    }

    public OffsetNode getOffsetNode() {
        return offsetNode;
    }

    // --------------------------------------------------------------------------------------------
    // Deprecated methods
    // --------------------------------------------------------------------------------------------

    @Deprecated
    public OrderByNode getOrderByNode() {
        // Returns the first entry only. It gives null when no list exists, but an empty non-null
        // list makes LinkedList.getFirst throw NoSuchElementException.
        return orderByNodes == null ? null : orderByNodes.getFirst();
    }

    @Deprecated
    public void setOrderByNode(OrderByNode orderByNode) {
        // Appends rather than replaces, so two calls leave two entries.
        addOrderByNode(orderByNode);
    }

    // --------------------------------------------------------------------------------------------

    public boolean isMapEntry() {
        return mapEntry;
    }

    public void setMapEntry(boolean mapEntry) {
        this.mapEntry = mapEntry;
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the parent's hash so inherited content counts. 1231 and 1237 are the values
        // Boolean.hashCode uses for true and false.
        int result = super.hashCode();
        result = prime * result + ((fromNode == null) ? 0 : fromNode.hashCode());
        result = prime * result + ((limitNode == null) ? 0 : limitNode.hashCode());
        result = prime * result + (mapEntry ? 1231 : 1237);
        result = prime * result + ((offsetNode == null) ? 0 : offsetNode.hashCode());
        result = prime * result + ((orderByNodes == null) ? 0 : orderByNodes.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The parent's comparison runs first, then the class must match exactly before the fields
        // below are compared.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        SelectNode other = (SelectNode) obj;
        if (fromNode == null) {
            if (other.fromNode != null)
                return false;
        } else if (!fromNode.equals(other.fromNode))
            return false;
        if (limitNode == null) {
            if (other.limitNode != null)
                return false;
        } else if (!limitNode.equals(other.limitNode))
            return false;
        if (mapEntry != other.mapEntry)
            return false;
        if (offsetNode == null) {
            if (other.offsetNode != null)
                return false;
        } else if (!offsetNode.equals(other.offsetNode))
            return false;
        if (orderByNodes == null) {
            if (other.orderByNodes != null)
                return false;
        } else if (!orderByNodes.equals(other.orderByNodes))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("SelectNode [");
        if (fromNode != null) {
            buf.append("fromNode=" + fromNode + ", ");
        }
        if (hasOrderByNode()) {
            buf.append("orderByNodes=" + orderByNodes + ", ");
        }
        if (limitNode != null) {
            buf.append("limitNode=" + limitNode + ", ");
        }
        if (offsetNode != null) {
            buf.append("offsetNode=" + offsetNode + ", ");
        }
        // The flag is printed only when true, and absent parts are skipped, keeping output short
        // for plain selects.
        if (mapEntry) {
            buf.append("mapEntry=" + mapEntry + ", ");
        }
        buf.append(super.toString());
        buf.append("]");
        return buf.toString();
    }

}
