/*
 * Creates each query model node with its no-argument constructor (the script node takes its DSL
 * content) and builds the default query-block and assign contexts around the objects it is given.
 * Each call returns a new object, and nothing is cached or shared between calls, so the caller
 * owns every result and two calls never hand back the same node.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNodeFactory;
import org.talend.maplang.mql.parser.model.internal.AssignContext;
import org.talend.maplang.mql.parser.model.internal.DefaultAssignContext;
import org.talend.maplang.mql.parser.model.internal.DefaultQueryBlockContext;
import org.talend.maplang.mql.parser.model.internal.QueryBlockContext;

/**
 * Factory of the query model classes of this package, used by the parser when no other factory is
 * set.
 */
public class DefaultMqlModelFactory implements MqlModelFactory {

    /**
     * This is the only node built from an argument: the DSL content goes to the ScriptNode
     * constructor as given.
     */
    @Override
    public ScriptNode createScriptNode(DslContent content) {
        return new ScriptNode(content);
    }

    /**
     * This and the other node factory methods below return a fresh, empty node. None keeps a
     * reference to what it returned.
     */
    @Override
    public QueryNode createQueryNode() {
        return new QueryNode();
    }

    @Override
    public WithNode createWithNode() {
        return new WithNode();
    }

    @Override
    public FromNode createFromNode() {
        return new FromNode();
    }

    @Override
    public LetNode createLetNode() {
        return new LetNode();
    }

    @Override
    public SetNode createSetNode() {
        return new SetNode();
    }

    @Override
    public WhereNode createWhereNode() {
        return new WhereNode();
    }

    @Override
    public UnnestNode createUnnestNode() {
        return new UnnestNode();
    }

    @Override
    public JoinNode createJoinNode() {
        return new JoinNode();
    }

    @Override
    public JoinConditionNode createJoinConditionNode() {
        return new JoinConditionNode();
    }

    @Override
    public GroupByNode createGroupByNode() {
        return new GroupByNode();
    }

    @Override
    public HavingNode createHavingNode() {
        return new HavingNode();
    }

    @Override
    public SelectNode createSelectNode() {
        return new SelectNode();
    }

    @Override
    public OrderByNode createOrderByNode() {
        return new OrderByNode();
    }

    @Override
    public OffsetNode createOffsetNode() {
        return new OffsetNode();
    }

    @Override
    public LimitNode createLimitNode() {
        return new LimitNode();
    }

    @Override
    public BlockNode createBlockNode() {
        return new BlockNode();
    }

    @Override
    public ExpressionNode createExpressionNode() {
        return new ExpressionNode();
    }

    /**
     * Wraps the given query node in a new DefaultQueryBlockContext, so two calls for the same
     * query node give two separate contexts.
     */
    @Override
    public QueryBlockContext createQueryBlockContext(QueryNode queryNode) {
        return new DefaultQueryBlockContext(queryNode);
    }

    /**
     * Builds a DefaultAssignContext over the given block node and passes the EL node factory
     * through unchanged. This factory does not store either argument.
     */
    @Override
    public AssignContext createAssignContext(BlockNode blockNode, ELNodeFactory elNodeFactory) {
        return new DefaultAssignContext(blockNode, elNodeFactory);
    }

}
