package org.talend.maplang.mql.parser.model;

import java.util.List;
import java.util.function.Function;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.Messages;
import org.talend.maplang.mql.parser.MqlParserException;

/**
 * HPathNode with array predicate.
 * 
 *
 */
public class HPathNodeWithPredicates extends ELNode {

    /**
     * Construction
     * 
     * @param type
     * @param image
     */
    public HPathNodeWithPredicates(ELNodeType type, String image) {
        super(type, image);
    }

    /**
     * Construction
     * 
     * @param type
     */
    public HPathNodeWithPredicates(ELNodeType type) {
        super(type);
    }

    /**
     * Add a path node
     * 
     * @param pathNode
     */
    public void addPathNode(ELNode pathNode) {
        // Only HPATH and VARIABLE segments are accepted. Anything else raises MqlParserException
        // carrying the node image.
        if (pathNode.getType() != ELNodeType.HPATH && pathNode.getType() != ELNodeType.VARIABLE) {
            throw new MqlParserException(Messages.getMessage("MqlParserError.invalidHPath", pathNode.getImage()));
        }
        addChild(pathNode);
    }

    /**
     * Add an array predicate
     * 
     * @param predicateNode
     */
    public void addArrayPredicate(ELNode predicateNode) {
        ELNode node = predicateNode;

        // Predicates are stored as ROOT children, which is how getPredicates and getPath tell them
        // apart from path segments. A node already of type ROOT is added as it is.
        if (predicateNode.getType() != ELNodeType.ROOT) {
            node = new ELNode(ELNodeType.ROOT);
            node.addChild(predicateNode);
        }

        addChild(node);
    }

    /**
     * Get array predicates
     * 
     * @return predicates
     */
    public List<ELNode> getPredicates() {
        return getChildren(ELNodeType.ROOT);
    }

    /**
     * Get the number of array predicates
     * 
     * @return number of predicates
     */
    public int getPredicatesSize() {
        return getPredicates().size();
    }

    /**
     * Does this node hold a single child node ?
     * 
     * @return
     */
    public boolean isSingleHPath() {
        // Children of any type count, predicates included.
        return hasSingleChild();
    }

    /**
     * Get single hPath node
     * 
     * @return hPathNode
     */
    public ELNode getSingleHPathNode() {
        return getChild(0);
    }

    /**
     * Compute path
     * 
     * @param predicateEvaluator
     * @return path
     */
    public String getPath(Function<ELNode, String> predicateEvaluator) {
        StringBuilder buf = new StringBuilder();

        // The flag is cleared after every child, a predicate included. So children a, [p], b give
        // "a[p].b", and a leading predicate gives "[p].a".
        boolean first = true;
        for (ELNode child : getChildren()) {
            switch (child.getType()) {
            case HPATH:
            case VARIABLE:
                if (!first) {
                    buf.append(".");
                }
                buf.append(child.getImage());
                break;
            case ROOT:
                buf.append("[")
                    .append(predicateEvaluator.apply(child))
                    .append("]");
                break;
            default:
                break;
            }
            first = false;
        }

        return buf.toString();
    }

}
