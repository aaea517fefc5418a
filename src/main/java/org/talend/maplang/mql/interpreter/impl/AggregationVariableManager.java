package org.talend.maplang.mql.interpreter.impl;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractCollectFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractGroupByCollectFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractMqlFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractJoinFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractVariableFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.ConditionalFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.ExpressionEvalFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.FromFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.LimitFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MapAndCollectFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.OffsetFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.OrderByFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.UnnestFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.WhereFunction;
import org.talend.maplang.mql.parser.model.AggVariableNode;

/**
 * The variables holding the running values of the aggregation function calls (max, min, last...).
 * An aggregation call gets, as last argument, a node naming its own variable: the function keeps
 * its running value in the expression store under that name. A call whose nearest collect function
 * aggregates (full or partial aggregation, group by) aggregates over the stream; any other call is
 * evaluated as a standard function of its arguments.
 */
public class AggregationVariableManager {

    private static final String AGG_VARIABLE_PREFIX = "$__agg";

    private MqlInterpreterContext interpreterContext;

    private int aggVariableCounter;

    public AggregationVariableManager(MqlInterpreterContext interpreterContext) {
        this.interpreterContext = interpreterContext;
    }

    /**
     * Gives their variable to the aggregation calls of the functions (sub-queries included).
     *
     * @param mainFunction the main function of a script or a query
     */
    public void init(MainFunction mainFunction) {
        initFunction(mainFunction, false);
    }

    /**
     * Forgets the running values of the aggregation calls under the function, so that the next
     * aggregation starts anew (e.g. for each group).
     *
     * @param function a collect function, or an expression function aggregating a group
     */
    public void reset(AbstractMqlFunction function) {
        List<ELNode> exprNodes = new ArrayList<>();
        collectExprNodes(function, exprNodes);
        for (ELNode exprNode : exprNodes) {
            resetAggVariables(exprNode);
        }
    }

    private void initFunction(AbstractMqlFunction function, boolean aggregationContext) {
        boolean aggregation = aggregationContext;
        if (function instanceof MainFunction) {
            aggregation = false;
        } else if (function instanceof AbstractCollectFunction) {
            // the nearest collect function decides
            aggregation = !(function instanceof MapAndCollectFunction);
        }
        if (function instanceof ExpressionEvalFunction) {
            initExprNode(((ExpressionEvalFunction) function).getExprNode(), aggregation);
        } else if (function instanceof AbstractGroupByCollectFunction) {
            // having, let and set are aggregated over each group
            for (ELNode exprNode : getGroupExprNodes((AbstractGroupByCollectFunction) function)) {
                initExprNode(exprNode, true);
            }
        }
        for (ELNode exprNode : getExprNodes(function)) {
            initSubFunctions(exprNode);
        }
        for (int i = 0; i < function.getChildrenSize(); i++) {
            initFunction(function.getChild(i), aggregation);
        }
    }

    /**
     * Appends the variable node to the aggregation calls of the expression.
     */
    private void initExprNode(ELNode node, boolean aggregation) {
        for (ELNode child : node.getChildren()) {
            initExprNode(child, aggregation);
        }
        if (node.getType() == ELNodeType.FUNCTION_CALL && interpreterContext.isAggregationFunction(node)
                && !hasAggVariableNode(node)) {
            String aggVariable = AGG_VARIABLE_PREFIX + (aggVariableCounter++);
            // A variable holding null has no running value yet.
            interpreterContext.getExprLangContext().getStore().put(aggVariable, null);
            node.addChild(new AggVariableNode(ELNodeType.STRING_LITERAL, "'" + aggVariable + "'",
                    aggregation ? AggVariableNode.Kind.AGGREGATION : AggVariableNode.Kind.STANDARD));
        }
    }

    private void initSubFunctions(ELNode node) {
        if (node instanceof SubQueryELNode && ((SubQueryELNode) node).getFunction() != null) {
            init(((SubQueryELNode) node).getFunction());
        } else if (node instanceof MqlParameterizedWithCallNode
                && ((MqlParameterizedWithCallNode) node).hasFunction()) {
            init(((MqlParameterizedWithCallNode) node).getFunction());
        }
        for (ELNode child : node.getChildren()) {
            initSubFunctions(child);
        }
    }

    private boolean hasAggVariableNode(ELNode functionNode) {
        for (ELNode argNode : functionNode.getChildren()) {
            if (argNode instanceof AggVariableNode) {
                return true;
            }
        }
        return false;
    }

    /**
     * The expressions of the function and of its sub-functions, sub-queries left out.
     */
    private void collectExprNodes(AbstractMqlFunction function, List<ELNode> exprNodes) {
        if (function instanceof ExpressionEvalFunction) {
            exprNodes.add(((ExpressionEvalFunction) function).getExprNode());
        } else if (function instanceof AbstractGroupByCollectFunction) {
            exprNodes.addAll(getGroupExprNodes((AbstractGroupByCollectFunction) function));
        }
        for (int i = 0; i < function.getChildrenSize(); i++) {
            AbstractMqlFunction child = function.getChild(i);
            if (!(child instanceof MainFunction)) {
                collectExprNodes(child, exprNodes);
            }
        }
    }

    private void resetAggVariables(ELNode node) {
        if (node instanceof AggVariableNode && ((AggVariableNode) node).getKind() == AggVariableNode.Kind.AGGREGATION) {
            String image = node.getImage();
            interpreterContext.getExprLangContext().getStore().put(image.substring(1, image.length() - 1), null);
        }
        for (ELNode child : node.getChildren()) {
            resetAggVariables(child);
        }
    }

    private List<ELNode> getGroupExprNodes(AbstractGroupByCollectFunction groupByFunc) {
        List<ELNode> exprNodes = new ArrayList<>();
        if (groupByFunc.hasHavingExprNode()) {
            exprNodes.add(groupByFunc.getHavingExprNode());
        }
        if (groupByFunc.hasLetExprNodes()) {
            exprNodes.addAll(groupByFunc.getLetExprNodes());
        }
        if (groupByFunc.hasSetExprNodes()) {
            exprNodes.addAll(groupByFunc.getSetExprNodes());
        }
        return exprNodes;
    }

    /**
     * All the expressions a function evaluates, where sub-queries may stand.
     */
    private List<ELNode> getExprNodes(AbstractMqlFunction function) {
        List<ELNode> exprNodes = new ArrayList<>();
        if (function instanceof ExpressionEvalFunction) {
            exprNodes.add(((ExpressionEvalFunction) function).getExprNode());
        } else if (function instanceof AbstractVariableFunction) {
            exprNodes.add(((AbstractVariableFunction) function).getExprNode());
        } else if (function instanceof WhereFunction) {
            exprNodes.add(((WhereFunction) function).getWhereExprNode());
        } else if (function instanceof ConditionalFunction) {
            exprNodes.addAll(((ConditionalFunction) function).getConditionNodes());
        } else if (function instanceof OrderByFunction) {
            exprNodes.add(((OrderByFunction) function).getOrderByExpr());
        } else if (function instanceof OffsetFunction) {
            exprNodes.add(((OffsetFunction) function).getOffsetExprNode());
        } else if (function instanceof LimitFunction) {
            exprNodes.add(((LimitFunction) function).getLimitExprNode());
        } else if (function instanceof FromFunction) {
            exprNodes.add(((FromFunction) function).getSourceNode());
        } else if (function instanceof UnnestFunction) {
            exprNodes.add(((UnnestFunction) function).getSourceNode());
        } else if (function instanceof AbstractJoinFunction) {
            exprNodes.add(((AbstractJoinFunction) function).getSourceNode());
            exprNodes.add(((AbstractJoinFunction) function).getJoinConditionExpr());
        } else if (function instanceof AbstractGroupByCollectFunction) {
            exprNodes.addAll(((AbstractGroupByCollectFunction) function).getGroupByExprs());
            exprNodes.addAll(getGroupExprNodes((AbstractGroupByCollectFunction) function));
        }
        exprNodes.removeIf(node -> node == null);
        return exprNodes;
    }
}
