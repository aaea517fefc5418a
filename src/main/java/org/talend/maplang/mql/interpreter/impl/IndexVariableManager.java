/*
 * Keeps one counter for each index variable declared on an iteration of a script. Before any
 * function runs, init walks the parsed script tree: queries, their parameterized-with, with and
 * select holders, the from, unnest and join iterations, and every expression that may hold a
 * sub-query. It registers each declared index variable at -1. While the script runs,
 * incrementIndex hands out 0, 1, 2 for a variable and resetIndex sets it back to -1, while
 * contains tells whether a name has a counter. The map is the only state and init clears it, so
 * init must be called again for each new script.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.parser.model.ArrayItemNode;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.AssignContentNode;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.BaseQueryELNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignContentNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignHolder;
import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.IterationNode;
import org.talend.maplang.mql.parser.model.MqlNode;
import org.talend.maplang.mql.parser.model.MultiConditionAssignContentNode;
import org.talend.maplang.mql.parser.model.ParameterizedWithNode;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.parser.model.SelectNode;
import org.talend.maplang.mql.parser.model.UnnestNode;
import org.talend.maplang.mql.parser.model.WithNode;

/**
 * The index variables of a script ("from a index $i"): their names, known from the script before
 * the functions run, and their counters. The items get the indexes 0, 1, 2... in the order the
 * stream hands them out.
 */
public class IndexVariableManager {

    private MqlInterpreterContext interpreterContext;

    /** Last index given, by index variable */
    private Map<String, Integer> indexes = new HashMap<>();

    public IndexVariableManager(MqlInterpreterContext interpreterContext) {
        this.interpreterContext = interpreterContext;
    }

    /**
     * Finds the index variables of the script (sub-queries included) and starts their counters.
     *
     * @param scriptNode the script
     */
    public void init(ScriptNode scriptNode) {
        // This drops the counters left by a previous script, so names that appear only in the old
        // script stop being index variables.
        indexes.clear();
        // A script without a query node registers nothing, and contains then returns false for
        // every name.
        if (scriptNode.hasQueryNode()) {
            visitQuery(scriptNode.getQueryNode());
        }
    }

    /**
     * @param variable a variable name
     * @return true if it is an index variable of the script
     */
    public boolean contains(String variable) {
        return indexes.containsKey(variable);
    }

    /**
     * @param variable an index variable
     * @return the index of the next item: 0 for the first one
     */
    public int incrementIndex(String variable) {
        // An unknown variable also counts from -1, so its first call yields 0 and adds it to the
        // map. For example, three calls after init give 0, 1 and 2.
        int index = indexes.getOrDefault(variable, -1) + 1;
        indexes.put(variable, index);
        return index;
    }

    /**
     * Starts the counter again: the next item gets the index 0.
     *
     * @param variable an index variable
     */
    public void resetIndex(String variable) {
        // Storing -1 instead of removing the entry keeps contains true for the variable.
        indexes.put(variable, -1);
    }

    private void visitQuery(QueryNode queryNode) {
        if (queryNode.hasParameterizedWithNodes()) {
            for (ParameterizedWithNode paramWithNode : queryNode.getParameterizedWithNodes()) {
                visitHolder(paramWithNode);
            }
        }
        if (queryNode.hasWithNodes()) {
            for (WithNode withNode : queryNode.getWithNodes()) {
                visitHolder(withNode);
            }
        }
        // For each select, its iterations are registered first, and then its assignment contents
        // are searched for sub-queries.
        for (SelectNode selectNode : queryNode.getSelectNodes()) {
            if (selectNode.hasFromNode()) {
                visitFrom(selectNode.getFromNode());
            }
            visitHolder(selectNode);
        }
    }

    private void visitFrom(FromNode fromNode) {
        visitIteration(fromNode);
        UnnestNode unnestNode = fromNode.getUnnestNode();
        // The unnest nodes form a chain in which each one points to the next, and the loop stops
        // at the first null.
        while (unnestNode != null) {
            visitIteration(unnestNode);
            unnestNode = unnestNode.getUnnestNode();
        }
        // A from node holds at most one join node, which is registered like the other iterations.
        if (fromNode.hasJoinNode()) {
            visitIteration(fromNode.getJoinNode());
        }
    }

    private void visitIteration(IterationNode iterationNode) {
        // If the same name is declared twice it is set to -1 again, so iterations that share a
        // name also share one counter.
        if (iterationNode.hasIndexVariable()) {
            indexes.put(iterationNode.getIndexVariable(), -1);
        }
        // Only an expression source is searched, because sub-queries can stand there.
        if (iterationNode.hasExpressionSourceNode()) {
            visitExpression(iterationNode.getSourceNode());
        }
    }

    private void visitHolder(ConditionalAssignHolder holder) {
        if (holder.hasConditionalAssignContentNodes()) {
            for (ConditionalAssignContentNode node : holder.getConditionalAssignContentNodes()) {
                visitContent(node);
            }
        }
        if (holder.hasAssignContentNode()) {
            visitContent(holder.getAssignContentNode());
        }
    }

    /**
     * The content kinds are checked in this order, and only the first kind present is visited.
     */
    private void visitContent(AssignContentNode contentNode) {
        if (contentNode.hasExpressionNode()) {
            visitExpression(contentNode.getExpressionNode().getELNode());
        } else if (contentNode.hasBlockNode()) {
            for (MqlNode mqlNode : contentNode.getBlockNode().getMqlNodes()) {
                // Only the assignment nodes of a block can hold further contents, so any other
                // node kind is skipped.
                if (mqlNode instanceof AssignNode) {
                    visitHolder((AssignNode) mqlNode);
                }
            }
        } else if (contentNode.hasArrayNode()) {
            ArrayNode arrayNode = contentNode.getArrayNode();
            for (int i = 0; i < arrayNode.getSize(); i++) {
                ArrayItemNode itemNode = arrayNode.getItemNode(i);
                visitHolder(itemNode);
            }
        } else if (contentNode.hasSubQueryNode()) {
            // Index variables of nested sub-queries go into the same flat map as those of the
            // outer query.
            visitQuery(contentNode.getSubQueryNode());
        } else if (contentNode.hasMultiConditionAssignContentNode()) {
            MultiConditionAssignContentNode multiNode = contentNode.getMultiCondAssignContentNode();
            if (multiNode.hasConditionalAssignContentNodes()) {
                for (ConditionalAssignContentNode node : multiNode.getConditionalAssignContentNodes()) {
                    visitContent(node);
                }
            }
            if (multiNode.hasAssignContentNode()) {
                visitContent(multiNode.getAssignContentNode());
            }
        }
    }

    /**
     * Sub-queries may stand in any expression.
     */
    private void visitExpression(ELNode node) {
        // Sources and expression nodes may be absent, and a null value ends the walk on that
        // branch.
        if (node == null) {
            return;
        }
        // A query expression is walked as a query, and its children are still visited to find more
        // sub-queries.
        if (node instanceof BaseQueryELNode && ((BaseQueryELNode) node).hasQueryNode()) {
            visitQuery(((BaseQueryELNode) node).getQueryNode());
        }
        List<ELNode> children = node.getChildren();
        for (ELNode child : children) {
            visitExpression(child);
        }
    }
}
