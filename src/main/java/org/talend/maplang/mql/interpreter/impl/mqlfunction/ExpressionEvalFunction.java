/*
 * Evaluates one parsed expression node against an input datum and wraps the value as a single
 * datum of the output schema. When the input is a group and the expression involves aggregation,
 * it instead nests itself under a new FullAggregationCollectFunction and runs that over the
 * group's stream, so each group item is passed back to this same apply and the collector keeps the
 * last non-missing value. It also tells whether the expression is a bare empty array literal and
 * renders sets of aggregation variable names as text.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.datum.GroupDatum;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;

/**
 * Implement an expression evaluation function to represent the EVAL(...) function
 */
public class ExpressionEvalFunction extends AbstractMqlFunction implements MqlSingleFunction {

  private ELNode exprNode;
  private Range exprRange;

    public ExpressionEvalFunction(ELNode exprNode) {
        this.exprNode = exprNode;
    }

    public void setRange(Range range) {
        this.exprRange = range;
    }

    public Range getRange() {
        return this.exprRange;
    }

    public ELNode getExprNode() {
        return this.exprNode;
    }

    /**
     * Decided from the context and the expression node alone, not from the input.
     */
    protected boolean isAggregationContext() {
        return MqlFunctionUtils.isAggregationContext(getContext(), this.exprNode);
    }

    @Override
    public MqlDatum apply(MqlDatum input) {

        checkCanceled();

        if (input instanceof GroupDatum && isAggregationContext()) {
            GroupDatum groupDatum = (GroupDatum) input;

            MqlStreamDatum groupStream = groupDatum.groupStream();
            // A new collector is built on every call, sharing this function's context and datum
            // builder, with this function as its only child.
            FullAggregationCollectFunction aggCollectFunc = new FullAggregationCollectFunction();
            aggCollectFunc.setContext(getContext());
            aggCollectFunc.setOutputDatumBuilder(getMqlDatumBuilder());
            aggCollectFunc.addChild(this);
            // Aggregation variable state tied to this function is reset before each group is
            // collected.
            getContext().getAggregationVariableManager().reset(this);
            return aggCollectFunc.apply(groupStream);

        } else {
            Object value = getContext().evalExpr(this.exprNode, new ExprEvalContext(input));

            return newSingleDatum(value, getOutputMqlSchema());
        }
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitExpression(this);
    }

    public boolean isEmptyArrayExpr() {
        ELNode node = exprNode;

        // If we have a root wrapper node, then get the real node
        if (ELNodeType.isOneOfType(node.getType(), ELNodeType.ROOT)) {
            if (node.getChildren().size() != 1) {
                return false;
            }
            node = node.getChild(0);
        }

        // For "[]" the node is an ARRAY with no children and the result is true; "[1]" has a child
        // and gives false.
        return ELNodeType.isOneOfType(node.getType(), ELNodeType.ARRAY) && !node.hasChildren();
    }

    @Override
    protected void print(StringBuilder buf) {
        // The "EVAL" function
        func("eval", buf);
        args(buf, exprNode);
        close(buf);
    }

    /**
     * Returns null for a null or empty set; otherwise names are sorted and comma-joined, so
     * {"b","a"} gives "[a,b]".
     */
    protected String toString(Set<String> aggVars) {
        if (aggVars == null || aggVars.isEmpty()) {
            return null;
        }

        List<String> aggVarList = new ArrayList<>(aggVars);
        Collections.sort(aggVarList);

        StringBuilder buf = new StringBuilder();
        buf.append("[");
        boolean first = true;
        for (String aggVar : aggVarList) {
            if (!first) {
                buf.append(",");
            }
            buf.append(aggVar);
            first = false;
        }
        buf.append("]");

        return buf.toString();
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        ExpressionEvalFunction copy = new ExpressionEvalFunction(copy(exprNode));
        copy.setRange(copy(exprRange));
        return copy;
    }
}
