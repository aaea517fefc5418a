/*
 * Supplies the per-group steps of a group-by collector, where each group is a map entry from a
 * GroupKey to the list of data sharing it. Groups become output by running the child stream
 * function over their items wrapped with the key, and are sorted by one order-by expression.
 * HAVING filters and LET/SET variables are evaluated either directly against the key or, for
 * aggregate expressions, by running a new full-aggregation collector with an EVAL child over the
 * group's items. LET results are written into the key and every item of the group, SET results
 * into the context's global variables.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.impl.GroupByItemDatum;
import org.talend.maplang.mql.datum.impl.GroupKey;
import org.talend.maplang.mql.datum.impl.GroupKeyDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;

public class GroupByCollectFunction extends AbstractGroupByCollectFunction {

    public GroupByCollectFunction() {
    }

    @Override
    protected Function<java.util.Map.Entry<GroupKey, List<MqlDatum>>, MqlDatum> getGroupMapFunction(final MqlDatum input) {
        return new Function<java.util.Map.Entry<GroupKey, List<MqlDatum>>, MqlDatum>() {

            @Override
            public MqlDatum apply(java.util.Map.Entry<GroupKey, List<MqlDatum>> group) {
                checkCanceled();

                // Each item is wrapped with the group key so the child receives both; the mapping
                // is lazy.
                Stream<MqlDatum> groupItemStream = group.getValue().stream();
                Stream<MqlDatum> groupDatumStream = groupItemStream.map(new Function<MqlDatum, MqlDatum>() {
                    @Override
                    public MqlDatum apply(MqlDatum datum) {
                        checkCanceled();

                        return new GroupByItemDatum(getContext(), group.getKey(), datum);
                    }

                });

                // One output datum per group, produced by the child stream function from the
                // wrapped items and the original input.
                return getChildAsStreamFunction().apply(newMqlStreamDatum(groupDatumStream, input));
            }
        };
    }

    @Override
    protected MqlDatum getComparatorDatum(MqlDatum datum, java.util.Map.Entry<GroupKey, List<MqlDatum>> group) {
        checkCanceled();
        // Sorting evaluates expressions against a datum built from the group key and the outer
        // datum.
        return new GroupKeyDatum(getContext(), group.getKey(), datum);
    }

    @Override
    protected Stream<Map.Entry<GroupKey, List<MqlDatum>>> applyOrderBy(MqlDatum input,
            Stream<Map.Entry<GroupKey, List<MqlDatum>>> groupStream) {
        checkCanceled();

        // Sort the value of groups if specified
        if ((getOrderByNodes().size() > 1)) {
            // Only one order-by expression is supported here; two or more raise an exception
            // before any sorting.
            throw new MqlFunctionException(
                    Messages.getMessage("MqlFunction.multipleOrderByNotSupportedWithGroupByFunc"));
        }

        // The first node's expression and reversed flag build the comparator, applied to whole
        // groups.
        return groupStream.sorted(getComparator(input, getOrderByNodes().getFirst().getELNode(),
                getOrderByNodes().getFirst().isReversed()));
    }

    @Override
    protected Predicate<java.util.Map.Entry<GroupKey, List<MqlDatum>>> getFilterFunction(final MqlDatum datum, final ELNode havingExprNode,
            final boolean isAggregation) {
        return new Predicate<Map.Entry<GroupKey, List<MqlDatum>>>() {
            @Override
            public boolean test(Map.Entry<GroupKey, List<MqlDatum>> group) {
                checkCanceled();

                // isAggregation chooses between collecting over the group's items and a single
                // evaluation against the key.
                if (isAggregation) {
                    // Group's datum as a stream
                    Stream<MqlDatum> groupItemStream = group.getValue().stream();
                    FullAggregationCollectFunction aggCollectFunc = newFullAggregationCollectFunction(havingExprNode);
                    // Reset is keyed by this group-by function and runs before each group's
                    // collection.
                    getContext().getAggregationVariableManager().reset(GroupByCollectFunction.this);
                    MqlDatum result = aggCollectFunc.apply(newMqlStreamDatum(groupItemStream, datum));
                    // The collected value is turned into a boolean through an expression value;
                    // the group is kept only when it is true.
                    return newExprValue(result.getValue()).booleanValue();
                } else {
                    GroupKeyDatum groupKeyDatum = new GroupKeyDatum(getContext(), group.getKey(), datum);
                    // A non-aggregate HAVING sees only the group key and the outer datum, not the
                    // individual items.
                    return getContext().evalExprAsBoolean(havingExprNode, new ExprEvalContext(groupKeyDatum));
                }
            }

        };
    }

    @Override
    protected Consumer<Map.Entry<GroupKey, List<MqlDatum>>> getVarConsumer(final MqlDatum datum, final String variable, final ELNode exprNode,
            final boolean isAggregation, VarResultApplier applier) {
        return new Consumer<java.util.Map.Entry<GroupKey, List<MqlDatum>>>() {
            @Override
            public void accept(java.util.Map.Entry<GroupKey, List<MqlDatum>> group) {
                checkCanceled();

                // The supplier defers creating the item stream until the aggregate branch asks for
                // it.
                Supplier<Stream<MqlDatum>> groupStreamSupplier = () -> { return group.getValue().stream(); };

                // Compute the value of the variable within the current group
                // context and hand it to the applier.
                // Build an aggregation function on top of a mql function if needed.
                Object resultValue = null;

                if (isAggregation) {
                    FullAggregationCollectFunction aggCollectFunc = newFullAggregationCollectFunction(exprNode);
                    getContext().getAggregationVariableManager().reset(GroupByCollectFunction.this);
                    MqlDatum result = aggCollectFunc.apply(newMqlStreamDatum(groupStreamSupplier.get(), datum));
                    resultValue = result.getValue();
                } else {
                    GroupKeyDatum groupKeyDatum = new GroupKeyDatum(getContext(), group.getKey(), datum);
                    resultValue = getContext().evalExpr(exprNode, new ExprEvalContext(groupKeyDatum));
                }

                // The applier decides where the value goes: the LET applier or the SET applier
                // below.
                applier.apply(resultValue, variable, group);
            }

        };
    }

    protected VarResultApplier getLetApplier() {
        return new VarResultApplier() {

            @Override
            public void apply(Object result, String variable, Map.Entry<GroupKey, List<MqlDatum>> group) {
                checkCanceled();

                // LET stores the value on the key, then in every item of the group through
                // storeInGroupValues.
                group.getKey().storeValue(variable, result);

                // Modify all group's elements to embed the variable's value.
                storeInGroupValues(variable, result, group.getValue());

            }
        };
    }

    protected VarResultApplier getSetApplier() {
        return new VarResultApplier() {

            @Override
            public void apply(Object result, String variable, Map.Entry<GroupKey, List<MqlDatum>> group) {
                checkCanceled();

                // SET ignores the group and writes to the context's global variables, once for
                // each group the consumer runs on.
                getContext().storeGlobalVariable(variable, result);

            }

        };
    }

    /**
     * A fresh collector and EVAL child are built on every call, both sharing this function's
     * context and datum builder; the collector keeps the last non-missing value the expression
     * yields over the group items.
     */
    private FullAggregationCollectFunction newFullAggregationCollectFunction(ELNode exprNode) {
        FullAggregationCollectFunction aggCollectFunc = new FullAggregationCollectFunction();
        aggCollectFunc.setContext(getContext());
        aggCollectFunc.setOutputDatumBuilder(getMqlDatumBuilder());
        ExpressionEvalFunction exprValFunc = new ExpressionEvalFunction(exprNode);
        exprValFunc.setContext(getContext());
        exprValFunc.setOutputDatumBuilder(getMqlDatumBuilder());
        aggCollectFunc.addChild(exprValFunc);

        return aggCollectFunc;
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitGroupBy(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        // The "GROUP BY COLLECTOR" function
        print("groupBy", buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        GroupByCollectFunction copy = new GroupByCollectFunction();
        finalizeGroupByCollectFuncCopy(copy);
        return copy;
    }
}
