package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

public class MqlModelUtils {

    /**
     * Returns null unless the node is a query node or a root with exactly one query child. Deeper
     * nesting is not searched.
     */
    public static QueryNode getSingleQueryNode(ELNode node) {
        if (node instanceof BaseQueryELNode) {
            return ((BaseQueryELNode) node).getQueryNode();
        } else if (node.isRoot() && node.getNbrOfChildren() == 1 && node.getChild(0) instanceof BaseQueryELNode) {
            // Root node that nest only a QueryELNode
            return ((BaseQueryELNode) node.getChild(0)).getQueryNode();
        } else {
            return null;
        }
    }

    /**
     * Tells whether the node is inside a conditional expression (if-then-else or switch), where it
     * may not be evaluated.
     */
    public static boolean isInsideCondition(ELNode node) {
        for (ELNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
            if (parent.getType() == ELNodeType.IF_THEN_ELSE || parent.getType() == ELNodeType.SWITCH) {
                return true;
            }
        }
        return false;
    }

}
