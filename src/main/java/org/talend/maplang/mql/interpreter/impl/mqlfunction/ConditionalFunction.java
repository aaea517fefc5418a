/*
 * Evaluates a chain of IF/ELSEIF conditions in order against the input and applies the child
 * function at the position of the first true condition, with an extra trailing child acting as
 * ELSE. Conditions are expression nodes evaluated as booleans through the context, while branch
 * values are child functions, so child i pairs with condition i. When nothing matches and no ELSE
 * child exists, a missing datum is returned.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;

/**
 * Implement a conditional function to represent the CONDITIONS function.
 * This functions is composed with a list of conditions and values. The last item of
 * values list is the ELSE value, optional.
 */
public class ConditionalFunction extends AbstractMqlFunction implements MqlSingleFunction {

    /**
     * Created on the first added condition; insertion order is both the order of evaluation and
     * the pairing with children.
     */
    private List<ELNode> conditionNodes;

    public void addConditionNode(ELNode conditionNode) {
        // A null condition is rejected when the function is built rather than at evaluation time.
        if (conditionNode == null) {
            throw new MqlFunctionException(Messages.getMessage("MqlFunction.nullCondition"));
        }
        if (conditionNodes == null) {
            conditionNodes = new ArrayList<ELNode>();
        }
        conditionNodes.add(conditionNode);
    }

    public List<ELNode> getConditionNodes() {
        return Collections.unmodifiableList(conditionNodes);
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        if (conditionNodes == null || conditionNodes.isEmpty()) {
            throw new MqlFunctionException(Messages.getMessage("MqlFunction.missingCondition"));
        }

        // Declared outside the loop because its final value, equal to the number of conditions
        // when none matched, selects the ELSE child.
        int index;
        for (index = 0; index < conditionNodes.size(); index++) {
            ELNode conditionNode = conditionNodes.get(index);

            boolean condResult = getContext().evalExprAsBoolean(conditionNode, new ExprEvalContext(input));
            if (condResult) {
                return getChildAsSingleFunction(index).apply(input);
            }
        }

        // With 2 conditions and 3 children, no match leaves index at 2, and 3 - 1 = 2, so child 2
        // (the ELSE) is applied; with only 2 children the test fails and the result is missing.
        if (index == getChildrenSize() - 1) {
            return getChildAsSingleFunction(index).apply(input);
        } else {
            // The missing value
            return missingDatum();
        }
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitConditional(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        int condSize = conditionNodes.size();

        // The "CONDITIONS" function
        func("conditions", buf);
        close(buf);

        for (int i = 0; i < condSize; i++) {
            // The "IF" or "ELSEIF"
            buf.append(".");
            if (i == 0) {
                func("if", buf);
            } else {
                func("elseif", buf);
            }
            args(buf, conditionNodes.get(i));
            close(buf);

            keyword("then", buf);
            // The THEN part is passed index i, the child paired with this condition.
            next(buf, i);
        }

        // The "ELSE"
        if (getChildrenSize() > condSize) {
            // A child beyond the last condition is the ELSE branch, printed with index condSize.
            keyword("else", buf);
            next(buf, condSize);
        }
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        ConditionalFunction copy = new ConditionalFunction();
        for (ELNode conditionNode : conditionNodes) {
            copy.addConditionNode(copy(conditionNode));
        }
        return copy;
    }
}
