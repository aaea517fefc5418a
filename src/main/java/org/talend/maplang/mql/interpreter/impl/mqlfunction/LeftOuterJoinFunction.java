/*
 * Performs a left outer join. Each input datum is first turned into a LeftOuterTempItem that holds
 * its matching joined datums; the flatMap then emits either those matches or, when there are none,
 * one datum made by joining the original with null as LEFT_OUTER. This way every input datum
 * yields at least one output. The result is wrapped as a new MqlStreamDatum and passed to the
 * child stream function.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlStreamDatum;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;
import org.talend.maplang.mql.datum.impl.JoinKind;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;

public class LeftOuterJoinFunction extends AbstractJoinFunction implements MqlStreamFunction {

    public LeftOuterJoinFunction(ELNode sourceNode, String sourcePath, String alias, ELNode joinConditionExpr) {
        super(sourceNode, sourcePath, alias, joinConditionExpr);
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        // This uses a plain Stream map, not mqlFlatMap, because deciding on the fallback needs the
        // full match list for each datum first.
        Stream<MqlDatum> leftOuterJoinStream = mqlStreamDatum.map(new Function<MqlDatum, LeftOuterTempItem>() {

            @Override
            public LeftOuterTempItem apply(MqlDatum datum) {
                checkCanceled();
                // Candidates are requested as LEFT_OUTER, unlike the INNER kind used by the inner
                // join.
                Stream<MqlDatum> tempJoinStream = joinStream(mqlStreamDatum, datum, JoinKind.LEFT_OUTER);
                if (needHandleIndex()) {
                    tempJoinStream = handleIndex(tempJoinStream);
                }
                Stream<MqlDatum> filteredTempJoinStream = tempJoinStream.filter(new Predicate<MqlDatum>() {

                    @Override
                    public boolean test(MqlDatum datum) {
                        checkCanceled();
                        return getContext().evalExprAsBoolean(getJoinConditionExpr(), new ExprEvalContext(datum));
                    }
                });
                // Collecting consumes the filtered candidates for this datum. For example, 3
                // candidates with none passing give an empty list and a single null-joined datum,
                // while 2 passing give exactly those 2 datums.
                List<MqlDatum> joinList = filteredTempJoinStream.collect(Collectors.toList());
                return new LeftOuterTempItem(datum, joinList);
            }
        }).flatMap(new Function<LeftOuterTempItem, Stream<MqlDatum>>() {

            @Override
            public Stream<MqlDatum> apply(LeftOuterTempItem item) {
                // The fallback joins with null, so an unmatched datum still appears once in the
                // output.
                return item.hasJoinedItems() ? item.getJoinList().stream()
                        : Stream.of(item.getDatum().join(null, JoinKind.LEFT_OUTER));
            }
        });
        // The plain stream must be rewrapped as an MqlStreamDatum before the child stream function
        // can take it.
        return getChildAsStreamFunction().apply(mqlStreamDatum.newMqlStreamDatum(leftOuterJoinStream));
    }

    @Override
    protected void print(StringBuilder buf) {
        func("leftOuterJoin", buf);
        super.print(buf);
        next(buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        LeftOuterJoinFunction copy = new LeftOuterJoinFunction(copy(getSourceNode()), getSourcePath(), getAlias(),
                copy(getJoinConditionExpr()));
        finalizeJoinFuncCopy(copy);
        return copy;
    }

    /**
     * Pairs a left datum with its passing join results, so the flatMap step can choose between the
     * matches and the fallback.
     */
    private static class LeftOuterTempItem {

        private MqlDatum datum;

        private List<MqlDatum> joinList;

        public LeftOuterTempItem(MqlDatum datum, List<MqlDatum> joinList) {
            this.datum = datum;
            this.joinList = joinList;
        }

        public boolean hasJoinedItems() {
            // A null list and an empty list both count as no match and lead to the null-joined
            // fallback.
            return joinList != null && !joinList.isEmpty();
        }

        public MqlDatum getDatum() {
            return datum;
        }

        public List<MqlDatum> getJoinList() {
            return joinList;
        }
    }
}
