package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeFactory;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.MqlConstants;

/**
 * Creates the nodes the query interpreter evaluates: paths carrying their schema, sub-queries and
 * calls of parameterized with carrying their function, paths with predicates carrying their schema.
 */
public class MqlELNodeFactory implements ELNodeFactory {

    @Override
    public ELNode createNode(ELNodeType type, String image) {
        if (type == ELNodeType.HPATH) {
            return new HPathNode(image);
        }
        if (type == ELNodeType.EXTERNAL) {
            if (MqlConstants.SUB_QUERY_NODE.equals(image)) {
                return new SubQueryELNode(type, image);
            }
            if (MqlConstants.HPATH_WITH_PREDICATES_NODE.equals(image)) {
                return new MqlHPathNodeWithPredicates(type, image);
            }
            // the other external nodes are the calls of parameterized with, named by the method
            return new MqlParameterizedWithCallNode(type, image);
        }
        return new ELNode(type, image);
    }
}
