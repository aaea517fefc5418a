/*
 * Keeps the clause nodes of the select block being read in fields, links them into a tree as they
 * arrive, and hands the finished select to the query node on build. setFromNode must come first in
 * a block, because unnest, join and group by attach to the from node or its chain, and having and
 * group-as need a group by. The inherited assign context collects the select's content. build
 * clears that content and every field, so one instance serves each select block of the query in
 * turn.
 */
package org.talend.maplang.mql.parser.model.internal;

import java.util.LinkedList;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.parser.Messages;
import org.talend.maplang.mql.parser.MqlConstants;
import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.GroupByNode;
import org.talend.maplang.mql.parser.model.HavingNode;
import org.talend.maplang.mql.parser.model.IterationNode;
import org.talend.maplang.mql.parser.model.JoinConditionNode;
import org.talend.maplang.mql.parser.model.JoinNode;
import org.talend.maplang.mql.parser.model.LetNode;
import org.talend.maplang.mql.parser.model.LimitNode;
import org.talend.maplang.mql.parser.model.MqlModelException;
import org.talend.maplang.mql.parser.model.NestedIterationNode;
import org.talend.maplang.mql.parser.model.OffsetNode;
import org.talend.maplang.mql.parser.model.OrderByNode;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.SelectNode;
import org.talend.maplang.mql.parser.model.SetNode;
import org.talend.maplang.mql.parser.model.UnnestNode;
import org.talend.maplang.mql.parser.model.WhereNode;
import org.talend.maplang.mql.parser.model.WithNode;

/**
 * Builds the select blocks of one query, clause after clause. The alias, index variable, let, set
 * and where clauses go to the last iteration given (from, unnest or join), or to the group by once
 * there is one; a set given before any from belongs to the query. {@link #build()} ends a select
 * block: it completes the select node, adds it to the query and starts the next block afresh.
 */
public class DefaultQueryBlockContext extends MultiConditionalAssignContext implements QueryBlockContext {

    private final QueryNode queryNode;

    private SelectNode selectNode;

    /**
     * Root of the block's iteration tree. Join and group by hang from this node, not from the last
     * unnest.
     */
    private FromNode fromNode;

    /** innermost of the from and unnest chain */
    private NestedIterationNode lastNestedIterationNode;

    /** the from, unnest or join given last */
    private IterationNode iterationNode;

    private JoinNode joinNode;

    private GroupByNode groupByNode;

    /**
     * Stays null until the first key arrives, so a block without an order by hands null to the
     * select node.
     */
    private LinkedList<OrderByNode> orderByNodes;

    private LimitNode limitNode;

    private OffsetNode offsetNode;

    public DefaultQueryBlockContext(QueryNode queryNode) {
        this.queryNode = queryNode;
    }

    @Override
    public void addWithNode(WithNode withNode) {
        queryNode.addWithNode(withNode);
    }

    @Override
    public void setFromNode(FromNode fromNode) {
        this.fromNode = fromNode;
        // A new from restarts the unnest chain and becomes the target of later alias, let and
        // where clauses.
        lastNestedIterationNode = fromNode;
        iterationNode = fromNode;
    }

    @Override
    public void setUnnestNode(UnnestNode unnestNode) {
        // Links the unnest below the current end of the chain, then makes it the new end. The
        // clauses from, unnest u1, unnest u2 give from -> u1 -> u2.
        lastNestedIterationNode.setUnnestNode(unnestNode);
        lastNestedIterationNode = unnestNode;
        iterationNode = unnestNode;
    }

    @Override
    public void setAlias(String alias, Range range) {
        // Once a group by is given, an alias names the groups rather than the iteration items.
        if (groupByNode != null) {
            groupByNode.setAlias(alias);
            groupByNode.setAliasRange(range);
        } else {
            iterationNode.setAlias(alias);
            iterationNode.setAliasRange(range);
        }
    }

    @Override
    public void setIndexVariable(String indexVariable, Range range) {
        // Unlike the alias, the index variable and the where clause always go to the last
        // iteration, even after a group by.
        iterationNode.setIndexVariable(indexVariable);
        iterationNode.setIndexVariableRange(range);
    }

    @Override
    public void setWhereNode(WhereNode whereNode) {
        iterationNode.setWhereNode(whereNode);
    }

    @Override
    public void addLetNode(LetNode letNode) {
        if (groupByNode != null) {
            groupByNode.addLetNode(letNode);
        } else {
            iterationNode.addLetNode(letNode);
        }
    }

    @Override
    public void addSetNode(SetNode setNode) {
        if (groupByNode != null) {
            groupByNode.addSetNode(setNode);
        } else if (iterationNode != null) {
            iterationNode.addSetNode(setNode);
        } else {
            // With no iteration and no group by yet, the set comes before the from and applies to
            // the whole query.
            queryNode.addSetNode(setNode);
        }
    }

    @Override
    public void setJoinNode(JoinNode joinNode) {
        // The join attaches to the from node and becomes the target of later clauses. The end of
        // the unnest chain stays as it was.
        fromNode.setJoinNode(joinNode);
        this.joinNode = joinNode;
        iterationNode = joinNode;
    }

    @Override
    public void setJoinConditionNode(JoinConditionNode joinConditionNode) {
        // The condition goes to the last join given, so setJoinNode must have been called earlier
        // in the same block.
        joinNode.setJoinConditionNode(joinConditionNode);
    }

    @Override
    public void setGroupByNode(GroupByNode groupByNode) {
        fromNode.setGroupByNode(groupByNode);
        this.groupByNode = groupByNode;
    }

    @Override
    public void setHavingNode(HavingNode havingNode) {
        // Needs setGroupByNode earlier in the same block, as do the group-as settings below.
        groupByNode.setHavingNode(havingNode);
    }

    @Override
    public void setGroupAs(String alias, Range aliasRange, Range groupingRange) {
        groupByNode.setGroupAs(alias);
        groupByNode.setGroupAsAliasRange(aliasRange);
        // The group by node's range becomes the whole grouping range passed here.
        groupByNode.setRange(groupingRange);
    }

    /**
     * The order is "asc", "desc" (in any case) or null for ascending.
     */
    @Override
    public void addOrderByNode(OrderByNode node, String order, Range range) {
        // A null order passes this check; any other word than asc or desc, in any case, is
        // rejected with the clause range.
        if (order != null && !MqlConstants.ASC.equalsIgnoreCase(order) && !MqlConstants.DESC.equalsIgnoreCase(order)) {
            throw new MqlModelException(Messages.getMessage("MqlNode.invalidOrder", order), range);
        }
        // equalsIgnoreCase gives false for null, so no order and asc both leave reversed false,
        // while DESC or desc set it to true.
        node.setReversed(MqlConstants.DESC.equalsIgnoreCase(order));
        if (orderByNodes == null) {
            orderByNodes = new LinkedList<>();
        }
        // Keys are kept in the order they are added.
        orderByNodes.add(node);
    }

    @Override
    public void setLimitNode(LimitNode limitNode) {
        this.limitNode = limitNode;
    }

    @Override
    public void setOffsetNode(OffsetNode offsetNode) {
        this.offsetNode = offsetNode;
    }

    @Override
    public void setSelectNode(SelectNode selectNode) {
        this.selectNode = selectNode;
    }

    @Override
    public void build() {
        // With no from in the block, setFromNode is not called on the select node.
        if (fromNode != null) {
            selectNode.setFromNode(fromNode);
        }
        // setSelectNode must have been called in this block, because selectNode is dereferenced
        // from here on.
        selectNode.setOrderByNodes(orderByNodes);
        selectNode.setLimitNode(limitNode);
        selectNode.setOffsetNode(offsetNode);
        // The content gathered by the inherited context is read here, before reset runs below.
        selectNode.setMultiConditionAssignContentNode(getMultiCondAssignContentNode());
        queryNode.addSelectNode(selectNode);

        // Every field except the query node is cleared, so nothing from this block carries into
        // the next one.
        selectNode = null;
        fromNode = null;
        lastNestedIterationNode = null;
        iterationNode = null;
        joinNode = null;
        groupByNode = null;
        orderByNodes = null;
        limitNode = null;
        offsetNode = null;
        reset();
    }
}
