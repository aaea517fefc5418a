/*
 * Groups a stream of data by key expressions and turns each group that survives filtering into one
 * item of a collected array. apply collects the input with groupingBy, keyed on a GroupKey built
 * by evaluating every group-by key against each datum. On the finished map it runs all let
 * expressions and then all set expressions over every group, then lazily filters by having,
 * orders, skips the offset and applies the limit. Subclasses supply how a group becomes a datum,
 * the having predicate, the let/set consumers and appliers, and the ordering. The mapped groups go
 * through the inherited array collector and optional array index.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.datum.MqlStreamDatum;
import org.talend.maplang.mql.datum.StoreDatum;
import org.talend.maplang.mql.datum.impl.GroupKey;
import org.talend.maplang.mql.datum.impl.GroupKeyValue;
import org.talend.maplang.mql.parser.model.GroupByKey;
import org.talend.maplang.mql.parser.model.OrderByNode;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;

/**
 * The group-by keys, order-by, offset, limit, having, let and set settings are set through the
 * setters before apply runs, and the abstract hooks below decide how each group is filtered,
 * ordered, stored into and turned into output.
 */
public abstract class AbstractGroupByCollectFunction extends AbstractCollectFunction {

    /**
     * when group by [expr1 as alias1, expr2, ...], the group by keys: each has an expression and
     * an optional alias.
     */
    private List<GroupByKey> groupByKeys = new ArrayList<>();

    /**
     * expression of order by.
     */
    private LinkedList<OrderByNode> orderByNodes;

    /**
     * expression of offset.
     */
    private ELNode offsetExprNode;

    /**
     * expression of limit.
     */
    private ELNode limitExprNode;

    /**
     * expression of having.
     */
    private ELNode havingExprNode;

    /**
     * Created lazily by getLetNodes; null and empty both mean no let expressions, and insertion
     * order is evaluation order.
     */
    private List<VarExpr> letNodes;

    /**
     * Same lazy rules as letNodes; all set expressions run after all let expressions.
     */
    private List<VarExpr> setNodes;

    public void setGroupByKeys(List<? extends GroupByKey> groupByKeys) {
        // The list is copied, so later changes to the caller's list do not change the grouping; a
        // null argument throws from the ArrayList constructor.
        this.groupByKeys = new ArrayList<>(groupByKeys);
    }

    public List<GroupByKey> getGroupByKeys() {
        // Returns the live internal list, so changes made through it alter the keys used by apply.
        return this.groupByKeys;
    }

    public List<ELNode> getGroupByExprs() {
        // Aliases are dropped; the expressions keep the order of the keys.
        return groupByKeys.stream().map(GroupByKey::getGroupByExprNode).collect(Collectors.toList());
    }

    public void setOrderByNodes(LinkedList<OrderByNode> orderByNodes) {
        // Stored as given, not copied, so copies made by finalizeGroupByCollectFuncCopy share this
        // list.
        this.orderByNodes = orderByNodes;
    }

    protected LinkedList<OrderByNode> getOrderByNodes() {
        return this.orderByNodes;
    }

    public void setOffsetExprNode(ELNode offsetExprNode) {
        this.offsetExprNode = offsetExprNode;
    }

    protected ELNode getOffsetExprNode() {
        return this.offsetExprNode;
    }

    public void setLimitExprNode(ELNode limitExprNode) {
        this.limitExprNode = limitExprNode;
    }

    protected ELNode getLimitExprNode() {
        return this.limitExprNode;
    }

    /**
     * The value of one group by key for a datum. Of the path and the variable, at most one is
     * non-null: the key expression must have a single child of type HPATH or VARIABLE
     * respectively.
     */
    private GroupKeyValue getGroupKeyValue(GroupByKey groupByKey, MqlDatum datum) {
        ELNode groupByExprNode = groupByKey.getGroupByExprNode();
        // The key expression is evaluated with the current datum as its context, and the value
        // becomes part of the group's identity.
        Object value = getContext().evalExpr(groupByExprNode, new ExprEvalContext(datum));
        // The alias is passed as null when the key has none.
        return new GroupKeyValue(value, getGroupByPath(groupByExprNode), getGroupByVariable(groupByExprNode),
                groupByKey.hasGroupByAlias() ? groupByKey.getGroupByAlias() : null);
    }

    private String getGroupByPath(ELNode groupByExprNode) {
        return getGroupByImage(groupByExprNode, ELNodeType.HPATH);
    }

    private String getGroupByVariable(ELNode groupByExprNode) {
        return getGroupByImage(groupByExprNode, ELNodeType.VARIABLE);
    }

    private String getGroupByImage(ELNode groupByExprNode, ELNodeType type) {
        // Only a bare path or variable yields an image; an expression with more than one child or
        // with a child of another type yields null.
        if (groupByExprNode.hasSingleChild() && groupByExprNode.getChild(0).getType() == type) {
            return groupByExprNode.getChild(0).getImage();
        }
        return null;
    }

    public ELNode getHavingExprNode() {
        return havingExprNode;
    }

    public void setHavingExprNode(ELNode havingExprNode) {
        this.havingExprNode = havingExprNode;
    }

    public boolean hasHavingExprNode() {
        return havingExprNode != null;
    }

    /**
     * Each call adds an entry, even for a variable already added, and the entries run in this
     * order.
     */
    public void addLetExprNode(String variable, ELNode letExprNode) {
        getLetNodes().add(new VarExpr(variable, letExprNode));
    }

    private List<VarExpr> getLetNodes() {
        if (letNodes == null) {
            letNodes = new ArrayList<>();
        }
        return letNodes;
    }

    public boolean hasLetExprNodes() {
        return letNodes != null && !letNodes.isEmpty();
    }

    public List<ELNode> getLetExprNodes() {
        // Calling getLetNodes creates the empty list when none exists, so this returns an empty
        // list rather than null.
        return getLetNodes().stream().map(n -> n.getExprNode()).collect(Collectors.toList());
    }

    public void addSetExprNode(String variable, ELNode setExprNode) {
        getSetNodes().add(new VarExpr(variable, setExprNode));
    }

    private List<VarExpr> getSetNodes() {
        if (setNodes == null) {
            setNodes = new ArrayList<>();
        }
        return setNodes;
    }

    public boolean hasSetExprNodes() {
        return setNodes != null && !setNodes.isEmpty();
    }

    public List<ELNode> getSetExprNodes() {
        return getSetNodes().stream().map(n -> n.getExprNode()).collect(Collectors.toList());
    }

    @Override
    public MqlDatum apply(MqlStreamDatum inputStreamDatum) {
        checkCanceled();
        // groupingBy places data in one group when their GroupKeys are equal by equals and
        // hashCode, and its default map is a HashMap, so group order is not input order unless an
        // order-by is set.
        Collector<MqlDatum, ?, Map<GroupKey, List<MqlDatum>>> groupByCollector = java.util.stream.Collectors
                .groupingBy(new Function<MqlDatum, GroupKey>() {
                    @Override
                    public GroupKey apply(MqlDatum datum) {
                        checkCanceled();
                        // Each key expression is evaluated once per input item.
                        GroupKeyValue[] groupKeyValues = new GroupKeyValue[groupByKeys.size()];
                        for (int i = 0; i < groupKeyValues.length; i++) {
                            groupKeyValues[i] = getGroupKeyValue(groupByKeys.get(i), datum);
                        }
                        return new GroupKey(groupKeyValues);
                    }

                });

        // The finisher runs once, after every input item is grouped, so let, set and having always
        // see complete groups.
        Collector<MqlDatum, ?, MqlDatumBuilder.ArrayMapDatumBuilder> resultCollector =
                Collectors.collectingAndThen(groupByCollector,
                        new Function<Map<GroupKey, List<MqlDatum>>, MqlDatumBuilder.ArrayMapDatumBuilder>() {
                            @Override
                            public MqlDatumBuilder.ArrayMapDatumBuilder apply(
                                    Map<GroupKey, List<MqlDatum>> groups) {
                                checkCanceled();

                                /**
                                 * Collect it into an array datum.
                                 */
                                Stream<Map.Entry<GroupKey, List<MqlDatum>>> groupStream = groups.entrySet().stream();

                                /*
                                 * Apply each let expr and collect the values.
                                 */
                                if (hasLetExprNodes()) {
                                    // Every let value is stored for every group before any set
                                    // expression runs.
                                    applyVarFunctions(inputStreamDatum, getLetNodes(), groups, getLetApplier());
                                }

                                /*
                                 * Apply each set expr and collect the values.
                                 */
                                if (hasSetExprNodes()) {
                                    // Runs eagerly via forEach, so the lazy stages below read the
                                    // stored values when the stream is consumed at the final
                                    // collect.
                                    applyVarFunctions(inputStreamDatum, getSetNodes(), groups, getSetApplier());
                                }

                                if (havingExprNode != null) {
                                    /** Should do it after computing let exprs. */
                                    Boolean isAggregation =
                                            MqlFunctionUtils.isAggregationContext(getContext(), havingExprNode);
                                    groupStream = groupStream
                                            .filter(getFilterFunction(inputStreamDatum, havingExprNode, isAggregation));
                                }

                                if (orderByNodes != null) {
                                    // The hook receives the already filtered stream, so only
                                    // groups that pass having are ordered.
                                    groupStream = applyOrderBy(inputStreamDatum, groupStream);
                                }

                                // Offset is applied before limit: with 10 groups, offset 2 and
                                // limit 3 keep the 3rd to 5th groups.
                                // A null value (missing, invalid or negative, already logged) skips
                                // or limits nothing.
                                if (offsetExprNode != null) {
                                    // The offset expression is evaluated against the whole input
                                    // stream datum, not against a group.
                                    Long offsetValue = MqlFunctionUtils.getOffsetValue(getContext(), offsetExprNode,
                                            inputStreamDatum);
                                    if (offsetValue != null) {
                                        groupStream = groupStream.skip(offsetValue);
                                    }
                                }

                                if (limitExprNode != null) {
                                    Long limitValue =
                                            MqlFunctionUtils.getLimitValue(getContext(), limitExprNode, inputStreamDatum);
                                    if (limitValue != null) {
                                        groupStream = groupStream.limit(limitValue);
                                    }
                                }

                                // Each remaining group maps to one datum; the array collector then
                                // drops missing data and empty arrays, so the result can hold
                                // fewer items than there are groups.
                                Stream<MqlDatum> resultStream =
                                        groupStream.map(getGroupMapFunction(inputStreamDatum));

                                // May throw MqlFunctionException when no wrappers are set and the
                                // output schema is neither an array nor unknown.
                                return resultStream.collect(getArrayCollector(getOutputArrayMqlSchema()));
                            }

                        });

        // This terminal operation consumes the input stream, so the input cannot be collected
        // again afterwards.
        MqlDatumBuilder.ArrayMapDatumBuilder arrayBuilder = inputStreamDatum.collect(resultCollector);

        /*
         * Picks the item from the returned array when an array index is set.
         */
        return getItemIfNeeded(arrayBuilder.build());
    }

    protected void applyVarFunctions(MqlStreamDatum inputStreamDatum, List<VarExpr> varExprNodes,
            Map<GroupKey, List<MqlDatum>> groups, VarResultApplier applier) {
        // With no expressions the groups are left untouched.
        if (varExprNodes == null || varExprNodes.isEmpty()) {
            return;
        }

        /*
         * A stream cannot be reused after a terminal operation such as forEach, so a new one is created for each
         * expression.
         */
        Supplier<Stream<Map.Entry<GroupKey, List<MqlDatum>>>> streamSupplier = () -> groups.entrySet().stream();

        // Expressions run one after another over all groups, so a later expression runs only once
        // an earlier one has been applied to every group.
        for (VarExpr varExpr : varExprNodes) {
            String variable = varExpr.getVariable();
            ELNode exprNode = varExpr.getExprNode();
            // Decided per expression and passed to the consumer of every group.
            Boolean isAggregation = MqlFunctionUtils.isAggregationContext(getContext(), exprNode);
            streamSupplier.get()
                    .forEach(getVarConsumer(inputStreamDatum, variable, exprNode, isAggregation, applier));
        }
    }

    /**
     * Maps one group entry to the datum emitted for it in the output array.
     */
    protected abstract Function<Map.Entry<GroupKey, List<MqlDatum>>, MqlDatum> getGroupMapFunction(MqlDatum inputDatum);

    /**
     * Predicate used for having; a group is kept when it returns true.
     */
    protected abstract Predicate<Map.Entry<GroupKey, List<MqlDatum>>> getFilterFunction(MqlDatum inputDatum,
            ELNode havingExprNode, boolean isAggregation);

    /**
     * Builds the per-group consumer for one let or set expression, given the applier that receives
     * the computed value.
     */
    protected abstract Consumer<Map.Entry<GroupKey, List<MqlDatum>>> getVarConsumer(MqlDatum inputDatum, String variable,
            ELNode exprNode, boolean isAggregation, VarResultApplier resultApplier);

    /**
     * Supplies the applier used for let results; applyVarFunctions passes it to getVarConsumer.
     */
    protected abstract VarResultApplier getLetApplier();

    /**
     * Supplies the applier used for set results, called after all let results.
     */
    protected abstract VarResultApplier getSetApplier();

    /**
     * Receives the stream after having filtering and returns it ordered; it runs before offset and
     * limit.
     */
    protected abstract Stream<Map.Entry<GroupKey, List<MqlDatum>>> applyOrderBy(MqlDatum inputDatum,
            Stream<Map.Entry<GroupKey, List<MqlDatum>>> groupStream);

    /**
     * Stores values(let or set) in group values with a variable key.
     */
    protected void storeInGroupValues(String key, Object value, List<MqlDatum> values) {
        // Only StoreDatum instances receive the value; any other datum in the group is passed
        // over.
        for (MqlDatum datum : values) {
            if (datum instanceof StoreDatum) {
                ((StoreDatum) datum).storeValue(key, value);
            }
        }
    }

    /**
     * Gets a datum for finding values in a comparator.
     *
     * @param datum input datum
     * @param group group entry
     * @return datum to find values(let or set) by key.
     */
    protected abstract MqlDatum getComparatorDatum(MqlDatum datum, Map.Entry<GroupKey, List<MqlDatum>> group);

    protected Comparator<Map.Entry<GroupKey, List<MqlDatum>>> getComparator(MqlDatum datum, ELNode orderByExprNode,
            boolean reversed) {
        // Both group datums are rebuilt on every comparison, so getComparatorDatum runs twice per
        // compare call.
        return new Comparator<Map.Entry<GroupKey, List<MqlDatum>>>() {

            @Override
            public int compare(Map.Entry<GroupKey, List<MqlDatum>> group1, Map.Entry<GroupKey, List<MqlDatum>> group2) {
                MqlDatum datum1 = getComparatorDatum(datum, group1);
                MqlDatum datum2 = getComparatorDatum(datum, group2);

                // The reversed flag is passed through to the inherited compare, which handles
                // descending order.
                return AbstractGroupByCollectFunction.this.compare(orderByExprNode, datum1, datum2, reversed);
            }

        };
    }

    protected void print(String name, StringBuilder buf) {
        // Absent order-by, offset or limit are rendered by the optional overloads.
        print(name, buf, printGroupByKeys(), optional(this.orderByNodes),
                optional(this.offsetExprNode), optional(this.limitExprNode));
    }

    /**
     * For example, keys a as x then b print "[a as x,b]".
     */
    protected String printGroupByKeys() {
        StringBuilder keysBuf = new StringBuilder("[");
        for (int i = 0; i < groupByKeys.size(); i++) {
            GroupByKey groupByKey = groupByKeys.get(i);
            if (i > 0) {
                // A comma separates keys, none precedes the first.
                comma(keysBuf);
            }
            arg(keysBuf, groupByKey.getGroupByExprNode());
            if (groupByKey.hasGroupByAlias()) {
                keysBuf.append(" as ").append(groupByKey.getGroupByAlias());
            }
        }
        return keysBuf.append("]").toString();
    }

    /**
     * Adds the group by state to a copy; the keys are shared, the expressions are copied.
     */
    protected void finalizeGroupByCollectFuncCopy(AbstractGroupByCollectFunction copy) {
        // The inherited collect state (index, wrapper count, map entries) is copied first.
        finalizeCollectFunctionCopy(copy);
        // setGroupByKeys copies the list, but the GroupByKey objects themselves are shared with
        // the copy.
        copy.setGroupByKeys(groupByKeys);
        // The same LinkedList instance is shared, unlike the expression nodes copied below.
        copy.setOrderByNodes(orderByNodes);
        copy.setOffsetExprNode(copy(offsetExprNode));
        copy.setLimitExprNode(copy(limitExprNode));
        copy.setHavingExprNode(copy(havingExprNode));
        // getLetNodes creates an empty list on this instance when none exists; each expression is
        // copied and added in the same order.
        for (VarExpr letNode : getLetNodes()) {
            copy.addLetExprNode(letNode.getVariable(), copy(letNode.getExprNode()));
        }
        for (VarExpr setNode : getSetNodes()) {
            copy.addSetExprNode(setNode.getVariable(), copy(setNode.getExprNode()));
        }
    }

    /**
     * Two nodes, the first ascending and the second reversed, print as "first,asc,second,desc"
     * with no trailing comma; null prints a lone comma.
     */
    protected String optional(LinkedList<OrderByNode> orderByNodes) {
        if (orderByNodes == null) {
            return ",";
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0, orderBySize = orderByNodes.size(); i < orderBySize; i++) {
            OrderByNode orderBy = orderByNodes.get(i);
            buf.append(orderBy.getELNode());
            buf.append(",");
            buf.append(orderBy.isReversed() ? "desc" : "asc");
            if (i < orderBySize - 1) {
                buf.append(",");
            }
        }
        return buf.toString();
    }

    /**
     * Pairs a variable name with the expression whose value is stored under that name.
     */
    protected static class VarExpr {

        private String variable;

        private ELNode exprNode;

        public VarExpr(String variable, ELNode exprNode) {
            this.variable = variable;
            this.exprNode = exprNode;
        }

        public String getVariable() {
            return variable;
        }

        public ELNode getExprNode() {
            return exprNode;
        }

    }

    /**
     * Receives one computed value, the variable key to store it under, and the group it belongs
     * to.
     */
    protected interface VarResultApplier {
        void apply(Object value, String key, Map.Entry<GroupKey, List<MqlDatum>> group);
    }

}
