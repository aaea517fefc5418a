/*
 * Stores the value of an assign in five optional slots, one per kind of content; each has-method
 * tests one slot for null and isContentDefined tells whether any slot is set. The setters accept
 * null and do not clear the other slots, so keeping a single slot filled is up to the caller.
 * ConditionalAssignContentNode extends this with a condition, and equality, hashing and text form
 * all work over the five slots.
 */
package org.talend.maplang.mql.parser.model;

/**
 * The value of an assign: one of an expression, a record block, an array, a sub-query or nested
 * conditional content.
 */
public class AssignContentNode extends AbstractMqlNode {

    private ExpressionNode expressionNode;

    private BlockNode blockNode;

    private ArrayNode arrayNode;

    /**
     * Nested query given as the value.
     */
    private QueryNode subQueryNode;

    /**
     * Conditional content nested as a value, with its own if and else-if branches.
     */
    private MultiConditionAssignContentNode multiCondAssignContentNode;

    public boolean hasExpressionNode() {
        return expressionNode != null;
    }

    public ExpressionNode getExpressionNode() {
        return expressionNode;
    }

    public void setExpressionNode(ExpressionNode expressionNode) {
        this.expressionNode = expressionNode;
    }

    public boolean hasBlockNode() {
        return blockNode != null;
    }

    public BlockNode getBlockNode() {
        return blockNode;
    }

    public void setBlockNode(BlockNode blockNode) {
        this.blockNode = blockNode;
    }

    public boolean hasArrayNode() {
        return arrayNode != null;
    }

    public ArrayNode getArrayNode() {
        return arrayNode;
    }

    public void setArrayNode(ArrayNode arrayNode) {
        this.arrayNode = arrayNode;
    }

    public boolean hasSubQueryNode() {
        return subQueryNode != null;
    }

    public QueryNode getSubQueryNode() {
        return subQueryNode;
    }

    public void setSubQueryNode(QueryNode subQueryNode) {
        this.subQueryNode = subQueryNode;
    }

    public boolean hasMultiConditionAssignContentNode() {
        return multiCondAssignContentNode != null;
    }

    public MultiConditionAssignContentNode getMultiCondAssignContentNode() {
        return multiCondAssignContentNode;
    }

    /**
     * Accepts null, which empties the slot again; the holder's own setter rejects null.
     */
    public void setMultiCondAssignContentNode(MultiConditionAssignContentNode multiCondAssignContentNode) {
        this.multiCondAssignContentNode = multiCondAssignContentNode;
    }

    /**
     * True once any kind of content is set.
     */
    public boolean isContentDefined() {
        // False on a fresh node; after setArrayNode alone, for example, this is true while every
        // other has-method stays false.
        return expressionNode != null || blockNode != null || arrayNode != null || subQueryNode != null
                || multiCondAssignContentNode != null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((arrayNode == null) ? 0 : arrayNode.hashCode());
        result = prime * result + ((blockNode == null) ? 0 : blockNode.hashCode());
        result = prime * result + ((expressionNode == null) ? 0 : expressionNode.hashCode());
        result = prime * result + ((multiCondAssignContentNode == null) ? 0 : multiCondAssignContentNode.hashCode());
        result = prime * result + ((subQueryNode == null) ? 0 : subQueryNode.hashCode());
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
        AssignContentNode other = (AssignContentNode) obj;
        // All five slots take part, so two nodes are equal only when the same slots are filled
        // with equal content; the range kept by AbstractMqlNode is ignored.
        return equal(arrayNode, other.arrayNode) && equal(blockNode, other.blockNode)
                && equal(expressionNode, other.expressionNode)
                && equal(multiCondAssignContentNode, other.multiCondAssignContentNode)
                && equal(subQueryNode, other.subQueryNode);
    }

    private static boolean equal(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    @Override
    public String toString() {
        // The first filled slot in this fixed order is shown; if several were set, the later ones
        // are left out of the text.
        if (expressionNode != null) {
            return expressionNode.toString();
        } else if (blockNode != null) {
            return blockNode.toString();
        } else if (arrayNode != null) {
            return arrayNode.toString();
        } else if (subQueryNode != null) {
            return "subQueryNode=" + subQueryNode;
        } else if (multiCondAssignContentNode != null) {
            return multiCondAssignContentNode.toString();
        }
        // Reached only when no slot is set.
        return "AssignContentNode []";
    }

}
