/*
 * Declares the factory contract for building the MQL parse model: one creation method per query
 * clause node, plus script, block and expression nodes, and two context objects that bind to a
 * query node or to a block node with an EL node factory.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNodeFactory;
import org.talend.maplang.mql.parser.model.internal.AssignContext;
import org.talend.maplang.mql.parser.model.internal.QueryBlockContext;

public interface MqlModelFactory {

    /**
     * Only the script node is given the parsed DSL content; every other node method here takes no
     * arguments.
     */
    public ScriptNode createScriptNode(DslContent content);

    public QueryNode createQueryNode();

    public WithNode createWithNode();

    public FromNode createFromNode();

    public LetNode createLetNode();

    public SetNode createSetNode();

    public WhereNode createWhereNode();

    public UnnestNode createUnnestNode();

    public JoinNode createJoinNode();

    public JoinConditionNode createJoinConditionNode();

    public GroupByNode createGroupByNode();

    public HavingNode createHavingNode();

    public SelectNode createSelectNode();

    public OrderByNode createOrderByNode();

    public OffsetNode createOffsetNode();

    public LimitNode createLimitNode();

    public BlockNode createBlockNode();

    public ExpressionNode createExpressionNode();

    public QueryBlockContext createQueryBlockContext(QueryNode queryNode);

    public AssignContext createAssignContext(BlockNode blockNode, ELNodeFactory elNodeFactory);

}
