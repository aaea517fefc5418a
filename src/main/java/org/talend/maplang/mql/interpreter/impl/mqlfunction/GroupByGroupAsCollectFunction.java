/*
 * Evaluates group-by results one group at a time, where each group is an entry of a GroupKey and
 * its member datums. Every hook wraps the entry in a GroupMqlDatum built with groupAs, so mapping,
 * filtering, sorting and variable assignment all evaluate against the group as a whole. The map
 * function is the only hook that passes the incoming datum as the group's parent; the others pass
 * null. The let applier writes a variable into the key and the members, while the set applier
 * writes a context global.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;
import org.talend.maplang.mql.datum.impl.GroupKey;
import org.talend.maplang.mql.datum.impl.GroupMqlDatum;
import org.talend.maplang.mql.parser.model.OrderByNode;

public class GroupByGroupAsCollectFunction extends AbstractGroupByCollectFunction {

    /**
     * Passed unchanged to every GroupMqlDatum built here and to the copy made by doCopy.
     */
    private String groupAs;

    public GroupByGroupAsCollectFunction(String groupAs) {
        this.groupAs = groupAs;
    }

    public String getGroupAs() {
        return groupAs;
    }

    @Override
    protected Function<Entry<GroupKey, List<MqlDatum>>, MqlDatum> getGroupMapFunction(MqlDatum datum) {
        return new Function<Entry<GroupKey, List<MqlDatum>>, MqlDatum>() {

            @Override
            public MqlDatum apply(Entry<GroupKey, List<MqlDatum>> group) {
                checkCanceled();
                // The incoming datum is given as parent here, unlike the comparator, filter and
                // variable hooks, which build the group datum with a null parent.
                GroupMqlDatum groupDatum = new GroupMqlDatum(getContext(), datum, group.getKey(), group.getValue(), groupAs);
                // The child's single-datum function turns the wrapped group into this group's
                // output datum.
                return getChildAsSingleFunction().apply(groupDatum);
            }
        };
    }

    @Override
    protected MqlDatum getComparatorDatum(MqlDatum datum, Entry<GroupKey, List<MqlDatum>> group) {
        checkCanceled();
        // The datum argument is not used; ordering depends only on the group key and its members.
        return new GroupMqlDatum(getContext(), null, group.getKey(), group.getValue(), groupAs);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitGroupByGroupAs(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        // Arguments print in a fixed order: keys, groupAs, then the optional order-by, offset and
        // limit parts.
        print("groupByGroupAs", buf, printGroupByKeys(), groupAs,
                optional(getOrderByNodes()), optional(getOffsetExprNode()), optional(getLimitExprNode()));
    }

    @Override
    protected Predicate<Entry<GroupKey, List<MqlDatum>>> getFilterFunction(MqlDatum datum, ELNode exprNode,
        boolean isAggregation) {
        return new Predicate<Entry<GroupKey, List<MqlDatum>>>() {

            @Override
            public boolean test(Entry<GroupKey, List<MqlDatum>> group) {
                checkCanceled();
                Object resultValue = null;
                GroupMqlDatum groupMqlDatum = new GroupMqlDatum(getContext(), null, group.getKey(), group.getValue(),
                        groupAs);
                // On the aggregation path, each group gets a fresh evaluator, and the aggregation
                // variables registered for this function are reset before it runs, so every
                // group's aggregate starts from a reset state.
                if (isAggregation) {
                    ExpressionEvalFunction exprValFunc = newExpressionEvalFunction(exprNode);
                    getContext().getAggregationVariableManager().reset(GroupByGroupAsCollectFunction.this);
                    MqlDatum result = exprValFunc.apply(groupMqlDatum);
                    resultValue = result.getValue();
                } else {
                    resultValue = getContext().evalExpr(exprNode, new ExprEvalContext(groupMqlDatum));
                }
                // newExprValue converts the raw result to a boolean, which decides whether the
                // group is kept.
                return newExprValue(resultValue).booleanValue();
            }
        };
    }

    @Override
    protected Stream<Entry<GroupKey, List<MqlDatum>>> applyOrderBy(MqlDatum datum,
        Stream<Entry<GroupKey, List<MqlDatum>>> groupStream) {
        checkCanceled();
        // Sorts are applied from the last order-by node to the first. Stream.sorted is stable for
        // ordered streams, so the first node ends up as the primary key and later nodes only break
        // ties. For "order by a, b" the stream is sorted by b, then by a.
        Iterator<OrderByNode> it = getOrderByNodes().descendingIterator();
        while (it.hasNext()) {
            OrderByNode orderByNode = it.next();
            groupStream = groupStream
                    .sorted(getComparator(datum, orderByNode.getELNode(), orderByNode.isReversed()));
        }
        return groupStream;
    }

    @Override
    protected Consumer<Entry<GroupKey, List<MqlDatum>>> getVarConsumer(MqlDatum datum, String variable, ELNode exprNode,
        boolean isAggregation, VarResultApplier applier) {
        return new Consumer<Entry<GroupKey, List<MqlDatum>>>() {

            public void accept(Entry<GroupKey, List<MqlDatum>> group) {
                checkCanceled();
                Object resultValue = null;
                GroupMqlDatum groupMqlDatum = new GroupMqlDatum(getContext(), null, group.getKey(), group.getValue(),
                        groupAs);
                if (isAggregation) {
                    ExpressionEvalFunction exprValFunc = newExpressionEvalFunction(exprNode);
                    getContext().getAggregationVariableManager().reset(GroupByGroupAsCollectFunction.this);
                    MqlDatum result = exprValFunc.apply(groupMqlDatum);
                    resultValue = result.getValue();
                } else {
                    resultValue = getContext().evalExpr(exprNode, new ExprEvalContext(groupMqlDatum));
                }
                // The applier decides where the computed value goes, either the group itself (let)
                // or a context global (set).
                applier.apply(resultValue, variable, group);
            }
        };
    }

    @Override
    protected VarResultApplier getLetApplier() {
        return new VarResultApplier() {

            @Override
            public void apply(Object resultValue, String variable, Entry<GroupKey, List<MqlDatum>> group) {
                checkCanceled();
                // The value is stored on the key and also handed to storeInGroupValues with the
                // member list, so both the group and its members carry it.
                group.getKey().storeValue(variable, resultValue);
                storeInGroupValues(variable, resultValue, group.getValue());
            }
        };
    }

    @Override
    protected VarResultApplier getSetApplier() {
        return new VarResultApplier() {

            @Override
            public void apply(Object resultValue, String variable, Entry<GroupKey, List<MqlDatum>> group) {
                checkCanceled();
                // The group is ignored, so when several groups run, each overwrites the same
                // global and the last group processed decides its value.
                getContext().storeGlobalVariable(variable, resultValue);
            }
        };
    }

    /**
     * A new evaluator is built on each call and wired to this function's context and datum builder
     * before use.
     */
    private ExpressionEvalFunction newExpressionEvalFunction(ELNode exprNode) {
        ExpressionEvalFunction exprValFunc = new ExpressionEvalFunction(exprNode);
        exprValFunc.setContext(getContext());
        exprValFunc.setOutputDatumBuilder(getMqlDatumBuilder());
        return exprValFunc;
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // Only groupAs is passed to the constructor; finalizeGroupByCollectFuncCopy completes the
        // rest of the copy.
        GroupByGroupAsCollectFunction copy = new GroupByGroupAsCollectFunction(groupAs);
        finalizeGroupByCollectFuncCopy(copy);
        return copy;
    }
}
