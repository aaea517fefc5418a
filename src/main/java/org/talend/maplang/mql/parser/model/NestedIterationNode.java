/*
 * Model node for an iteration that can carry one unnest. A from followed by several unnests forms
 * a singly linked chain, in which each node points at the next through its unnest node. Hashing,
 * equality and printing extend the parent's with that link, so comparing two chains follows them
 * to their ends.
 */
package org.talend.maplang.mql.parser.model;

/**
 * Iteration that may be followed by an unnest of its items: "from ... unnest ... unnest ...".
 */
public abstract class NestedIterationNode extends IterationNode {

    private UnnestNode unnestNode;

    public boolean hasUnnestNode() {
        return unnestNode != null;
    }

    public UnnestNode getUnnestNode() {
        return unnestNode;
    }

    public void setUnnestNode(UnnestNode unnestNode) {
        this.unnestNode = unnestNode;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + ((unnestNode == null) ? 0 : unnestNode.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // This line is reached only after super.equals has accepted obj, and the cast needs obj to
        // be a NestedIterationNode.
        NestedIterationNode other = (NestedIterationNode) obj;
        return unnestNode == null ? other.unnestNode == null : unnestNode.equals(other.unnestNode);
    }

    @Override
    public String toString() {
        return super.toString() + (unnestNode != null ? ", unnestNode=" + unnestNode : "");
    }

}
