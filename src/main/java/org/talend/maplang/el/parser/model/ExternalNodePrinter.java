package org.talend.maplang.el.parser.model;

/**
 * Prints the {@link ELNodeType#EXTERNAL} nodes that {@link ELNodePrinter} cannot print itself.
 */
public interface ExternalNodePrinter {

    /**
     * Appends the node in prefix notation (see {@link ELNodePrinter#print(ELNode)}).
     */
    void appendString(StringBuilder buf, ELNode node);

    /**
     * Appends the node as a tree, one node per line indented by its level (see
     * {@link ELNodePrinter#printAsTree(ELNode)}).
     */
    void exportAsReadableString(StringBuilder buf, ELNode node, int level, String tab, boolean withLocation);

    /**
     * Appends the node as DSL text (see {@link ELNodePrinter#prettyPrint(ELNode)}).
     */
    void prettyPrint(StringBuilder buf, ELNode node);
}
