/*
 * Performs a left outer join over a stream of data. For each left datum it joins that datum
 * against the same input stream, re-indexes the result when needed, keeps only the items for which
 * the join condition is true, and collects them. A flatMap then emits those items, or one
 * null-joined datum when none remain. The resulting stream is wrapped as a new stream datum and
 * passed to the child stream function. Cancellation is checked on entry, once per left datum and
 * once per candidate item.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.impl.datum.JoinKind;
import org.talend.maplang.mql.parser.model.IterParam;

public class LeftOuterJoinFunction extends AbstractJoinFunction {

    public LeftOuterJoinFunction(IterParam iterParam, ELNode joinConditionExpr) {
        super(iterParam, joinConditionExpr);
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();

        // Each left datum keeps its matching joined items, or is joined with null when nothing matches.
        Stream<MqlDatum> leftOuterJoinStream = mqlStreamDatum //
                .map(new Function<MqlDatum, LeftOuterTempItem>() { //
                    @Override
                    public LeftOuterTempItem apply(final MqlDatum datum) {
                        checkCanceled();
                        // Runs once per left datum, before its joined stream is built and indexed.
                        initializeIndexVariable(datum);
                        // The right side of the join is the same input stream that supplies the
                        // left data.
                        Stream<MqlDatum> tempJoinStream = joinStream(mqlStreamDatum, datum, JoinKind.LEFT_OUTER);
                        if (needHandleIndex()) {
                            tempJoinStream = handleIndex(tempJoinStream);
                        }
                        tempJoinStream = tempJoinStream.filter(new Predicate<MqlDatum>() {
                            @Override
                            public boolean test(MqlDatum datum) {
                                checkCanceled();
                                // The condition is evaluated against the joined candidate (the
                                // parameter shadows the outer datum), in a fresh evaluation
                                // context.
                                return getContext().evalExprAsBoolean(getJoinConditionExpr(), new ExprEvalContext(datum));
                            }
                        });
                        // The matches are collected into a list because flatMap must know whether
                        // any exist, and a stream cannot be tested for emptiness without consuming
                        // it.
                        List<MqlDatum> joinList = tempJoinStream.collect(Collectors.toList());
                        return new LeftOuterTempItem(datum, joinList);
                    }
                }) //
                .flatMap(new Function<LeftOuterTempItem, Stream<MqlDatum>>() {

                    @Override
                    public Stream<MqlDatum> apply(LeftOuterTempItem item) {
                        // For example, a left datum with two matches emits those two items, while
                        // a left datum with zero matches emits exactly one datum joined with null.
                        return item.hasJoinedItems() ? item.getJoinList().stream()
                                : Stream.of(item.getDatum().join(null, JoinKind.LEFT_OUTER));
                    }
                });
        // Restart a pipeline on leftOuterJoinStream.
        return getChildAsStreamFunction().apply(mqlStreamDatum.newMqlStreamDatum(leftOuterJoinStream));
    }

    @Override
    protected void print(final StringBuilder buf) {
        // Writes the function name, then the parent's join parts, then the next function in the
        // chain.
        func("leftOuterJoin", buf);
        super.print(buf);
        next(buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // Both the iteration parameter and the condition expression go through copy before the new
        // instance is built.
        LeftOuterJoinFunction copy = new LeftOuterJoinFunction(copy(getIterParam()), copy(getJoinConditionExpr()));
        finalizeJoinFuncCopy(copy);
        return copy;
    }

    /**
     * Carries each left datum and its filtered matches from the map step to the flatMap step.
     */
    static class LeftOuterTempItem {
        private MqlDatum datum;

        private List<MqlDatum> joinList;

        public LeftOuterTempItem(MqlDatum datum, List<MqlDatum> joinList) {
            this.datum = datum;
            this.joinList = joinList;
        }

        public boolean hasJoinedItems() {
            // A null list counts as no matches, so that datum gets the null join.
            return (joinList != null) && (!joinList.isEmpty());
        }

        public MqlDatum getDatum() {
            return datum;
        }

        public List<MqlDatum> getJoinList() {
            return joinList;
        }
    }
}
