/*
 * Extends the conditional-assignment context with one entry point per query clause, covering
 * source and joins through grouping, ordering, paging and selection. Clauses that can repeat are
 * taken through add methods, one node per call, and the rest through set methods. Ranges travel
 * with names and order keywords so that position-aware errors can be reported, and build is
 * declared to finish the collected block.
 */
package org.talend.maplang.mql.parser.model.internal;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.GroupByNode;
import org.talend.maplang.mql.parser.model.HavingNode;
import org.talend.maplang.mql.parser.model.JoinConditionNode;
import org.talend.maplang.mql.parser.model.JoinNode;
import org.talend.maplang.mql.parser.model.LetNode;
import org.talend.maplang.mql.parser.model.LimitNode;
import org.talend.maplang.mql.parser.model.OffsetNode;
import org.talend.maplang.mql.parser.model.OrderByNode;
import org.talend.maplang.mql.parser.model.SelectNode;
import org.talend.maplang.mql.parser.model.SetNode;
import org.talend.maplang.mql.parser.model.UnnestNode;
import org.talend.maplang.mql.parser.model.WhereNode;
import org.talend.maplang.mql.parser.model.WithNode;

public interface QueryBlockContext extends ConditionalAssignContext {

    public void addWithNode(WithNode withNode);

    public void setFromNode(FromNode fromNode);

    public void setUnnestNode(UnnestNode unnestNode);

    /**
     * The alias arrives as plain text together with its source range.
     */
    public void setAlias(String alias, Range range);

    public void setIndexVariable(String indexVariable, Range range);

    public void setWhereNode(WhereNode whereNode);

    public void addLetNode(LetNode letNode);

    public void addSetNode(SetNode setNode);

    public void setJoinNode(JoinNode joinNode);

    public void setJoinConditionNode(JoinConditionNode joinConditionNode);

    public void setGroupByNode(GroupByNode groupByNode);

    public void setHavingNode(HavingNode havingNode);

    /**
     * Takes two ranges: one for the alias name and one for the whole grouping clause.
     */
    public void setGroupAs(String alias, Range aliasRange, Range groupingRange);

    /**
     * The sort direction is passed as raw text next to the node, with its range.
     */
    public void addOrderByNode(OrderByNode node, String order, Range range);

    public void setLimitNode(LimitNode limitNode);

    public void setOffsetNode(OffsetNode offsetNode);

    public void setSelectNode(SelectNode selectNode);

    /**
     * Meant to be called after the clause setters, once the block is complete.
     */
    public void build();
}
