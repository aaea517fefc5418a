/*
 * Appends the entries of a record block to one block node, in the order the calls arrive. An
 * explicit entry is added empty and the caller fills it. An entry written as a bare path is filled
 * here with an expression that reads that path, which is why this class needs the EL node factory
 * to build the path node.
 */
package org.talend.maplang.mql.parser.model.internal;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeFactory;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.Messages;
import org.talend.maplang.mql.parser.MqlUtils;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.BlockNode;
import org.talend.maplang.mql.parser.model.ExpressionNode;
import org.talend.maplang.mql.parser.model.LetNode;
import org.talend.maplang.mql.parser.model.MqlModelException;
import org.talend.maplang.mql.parser.model.SetNode;

/**
 * Adds the entries of a record block to its block node. The EL node factory makes the path
 * expression of the entries written as a path alone.
 */
public class DefaultAssignContext implements AssignContext {

    private final BlockNode blockNode;

    private final ELNodeFactory elNodeFactory;

    public DefaultAssignContext(BlockNode blockNode, ELNodeFactory elNodeFactory) {
        this.blockNode = blockNode;
        this.elNodeFactory = elNodeFactory;
    }

    @Override
    public AssignNode addAssignNode(String targetFieldName, Range targetFieldRange) {
        AssignNode assignNode = new AssignNode();
        assignNode.setTargetFieldName(targetFieldName);
        assignNode.setTargetFieldRange(targetFieldRange);
        // The node is added before it has any content; the caller fills it through the returned
        // reference.
        blockNode.addMqlNode(assignNode);
        return assignNode;
    }

    /**
     * The field is named after the last step of the path; a variable gives no field name.
     */
    @Override
    public AssignNode addImplicitAssignNode(String path, Range pathRange) {
        String targetFieldName = MqlUtils.getImplicitAlias(path);
        // The check runs before anything is built or added. A path that gives no field name
        // therefore leaves the block unchanged, and the error reports the path's range.
        if (targetFieldName == null) {
            throw new MqlModelException(Messages.getMessage("MqlNode.noImplicitFieldName", path), pathRange);
        }
        ELNode pathNode = elNodeFactory.createNode(ELNodeType.HPATH, path);
        pathNode.setRange(pathRange);
        // The HPATH node becomes the only child of a new ROOT node, and the expression node stores
        // that ROOT node.
        ELNode rootNode = new ELNode(ELNodeType.ROOT);
        rootNode.addChild(pathNode);
        ExpressionNode expressionNode = new ExpressionNode();
        expressionNode.setELNode(rootNode);
        // The field range is the path range, since no separate field name was written.
        AssignNode assignNode = addAssignNode(targetFieldName, pathRange);
        // Sets the path expression as the entry's content through a context over its
        // multi-condition content node, with no condition set before it.
        new MultiConditionalAssignContext(assignNode.getMultiConditionAssignContentNode())
                .setExpressionNode(expressionNode);
        return assignNode;
    }

    @Override
    public void addLetNode(LetNode letNode) {
        blockNode.addMqlNode(letNode);
    }

    @Override
    public void addSetNode(SetNode setNode) {
        blockNode.addMqlNode(setNode);
    }
}
