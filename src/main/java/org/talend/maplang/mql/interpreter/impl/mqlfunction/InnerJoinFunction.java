/*
 * Performs an inner join. For each datum of the input stream, joinStream yields candidate joined
 * datums of kind INNER, which may be renumbered by handleIndex, and only candidates whose join
 * condition evaluates true are kept. The per-datum streams are flattened into one stream for the
 * child stream function. A datum with no passing candidate contributes nothing.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlStreamDatum;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;
import org.talend.maplang.mql.datum.impl.JoinKind;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;

public class InnerJoinFunction extends AbstractJoinFunction implements MqlStreamFunction {

    public InnerJoinFunction(ELNode sourceNode, String sourcePath, String alias, ELNode joinConditionExpr) {
        super(sourceNode, sourcePath, alias, joinConditionExpr);
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        MqlStreamDatum innerJoinStream = mqlStreamDatum.mqlFlatMap(new Function<MqlDatum, Stream<MqlDatum>>() {

            @Override
            public Stream<MqlDatum> apply(MqlDatum datum) {
                checkCanceled();
                // The whole input stream is passed along with the current datum, so joinStream can
                // build candidates for this one item.
                Stream<MqlDatum> joinStream = joinStream(mqlStreamDatum, datum, JoinKind.INNER);
                // handleIndex runs before the condition filter, so it sees every candidate, not
                // only the ones that match.
                if (needHandleIndex()) {
                    joinStream = handleIndex(joinStream);
                }
                return joinStream.filter(new Predicate<MqlDatum>() {

                    @Override
                    public boolean test(MqlDatum datum) {
                        checkCanceled();
                        // The condition is evaluated with the joined candidate, not the original
                        // datum, as its expression context.
                        return getContext().evalExprAsBoolean(getJoinConditionExpr(), new ExprEvalContext(datum));
                    }
                });
            }
        });
        return getChildAsStreamFunction().apply(innerJoinStream);
    }

    @Override
    protected void print(StringBuilder buf) {
        func("innerJoin", buf);
        super.print(buf);
        next(buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // The source and condition nodes go through copy(), while the path and alias strings are
        // reused as they are.
        InnerJoinFunction copy = new InnerJoinFunction(copy(getSourceNode()), getSourcePath(), getAlias(),
                copy(getJoinConditionExpr()));
        finalizeJoinFuncCopy(copy);
        return copy;
    }
}
