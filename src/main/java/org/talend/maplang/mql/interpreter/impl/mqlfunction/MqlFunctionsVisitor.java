/*
 * Double-dispatch contract over the function tree: each node's accept calls the one method here
 * that matches its kind, passing itself. An implementation can therefore walk or transform the
 * tree and return a result type T of its choice. Let, set and join are visited through their
 * abstract bases, so their single and stream variants share one method.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

public interface MqlFunctionsVisitor<T> {

    T visitRoot(MainFunction mainFunction);

    T visitRecord(RecordFunction recordFunction);

    T visitAssign(AssignFunction assignFunction);

    T visitConditional(ConditionalFunction conditionalFunction);

    T visitExpression(ExpressionEvalFunction expressionFunction);

    T visitFrom(FromFunction fromFunction);

    T visitUnnest(UnnestFunction unnestFunction);

    T visitIndex(IndexFunction indexFunction);

    /**
     * Both single and stream let variants arrive here, so an implementation that treats them
     * differently must check the subtype itself.
     */
    T visitLet(AbstractLetFunction letFunction);

    T visitSet(AbstractSetFunction setFunction);

    T visitWhere(WhereFunction whereFunction);

    T visitJoin(AbstractJoinFunction joinFunction);

    T visitOrderBy(OrderByFunction orderByFunction);

    T visitLimit(LimitFunction limitFunction);

    T visitOffset(OffsetFunction offsetFunction);

    T visitMapAndCollect(MapAndCollectFunction mapAndCollectFunction);

    T visitFullAggregation(FullAggregationCollectFunction fullAggregationFunction);

    T visitPartialAggregation(PartialAggregationCollectFunction partialAggregationFunction);

    T visitGroupBy(GroupByCollectFunction groupByFunction);

    T visitGroupByGroupAs(GroupByGroupAsCollectFunction groupByGroupAsFunction);

    T visitArray(ArrayFunction arrayFunction);

    T visitUnionAll(UnionAllFunction unionAllFunction);

    T visitWith(WithFunction withFunction);

    T visitIso(IsoFunction isoFunction);
}
