package org.talend.maplang.el.parser.model;

/**
 * Creates the nodes of the tree a parser builds, so that a language built on the expression
 * language can use its own node classes.
 */
public interface ELNodeFactory {

    /**
     * @param type the node type
     * @param image the node image, or null for the default image of the type
     * @return a new node without parent nor children
     */
    ELNode createNode(ELNodeType type, String image);
}
