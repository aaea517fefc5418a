/*
 * Stream stage that replaces each incoming item with the items of a collection nested inside it,
 * flattening them into one stream for the single child. The nested items come from a source path
 * string or, when there is no path, from an expression node, each under the alias. Every produced
 * item is tagged with this function's stream id before moving on. For example, one datum with two
 * nested items and another with three become five items.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.function.Function;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlStreamDatum;
import org.talend.maplang.mql.datum.StreamId;
import org.talend.maplang.mql.datum.impl.AbstractMqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.schema.MqlSchema;

public class UnnestFunction extends AbstractMqlFunction implements MqlStreamFunction {

    /**
     * When non-null, this takes precedence over sourceNode in both apply and print.
     */
    private String sourcePath;

    private String alias;

    /**
     * Set after construction. When it is null, getSourceRange falls back to the source node's
     * range, which then needs a non-null node.
     */
    private Range sourcePathRange;

    private ELNode sourceNode;

    /**
     * Null unless setStreamId has been called; whatever is held here is stamped onto every
     * produced item.
     */
    private StreamId streamId;

    public UnnestFunction(ELNode sourceNode, String sourcePath, String alias) {
        this.sourceNode = sourceNode;
        this.sourcePath = sourcePath;
        this.alias = alias;
    }

    /**
     * True only for the expression form, a node with no path. When both are set, the path wins, as
     * it does in apply.
     */
    public boolean hasExpressionSourceNode() {
        return sourceNode != null && sourcePath == null;
    }

    public ELNode getSourceNode() {
        return sourceNode;
    }

    public boolean hasSourcePath() {
        return sourcePath != null;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getAlias() {
        return alias;
    }

    public void setSourcePathRange(Range range) {
        this.sourcePathRange = range;
    }

    public Range getSourceRange() {
        // With neither a range nor a node, this dereferences null and throws NullPointerException.
        return sourcePathRange == null ? sourceNode.getRange() : sourcePathRange;
    }

    public void setStreamId(StreamId streamId) {
        this.streamId = streamId;
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        MqlStreamDatum nestedStream = mqlStreamDatum.mqlFlatMap(new Function<MqlDatum, Stream<MqlDatum>>() {

            @Override
            public Stream<MqlDatum> apply(MqlDatum datum) {
                checkCanceled();
                Stream<MqlDatum> stream = null;
                // The path is checked first, following the same rule as hasExpressionSourceNode.
                if (sourcePath != null) {
                    stream = datum.getStream(sourcePath, alias);
                } else {
                    stream = datum.getStream(sourceNode, alias);
                }
                stream = stream.map(new Function<MqlDatum, MqlDatum>() {

                    @Override
                    public MqlDatum apply(MqlDatum datum) {
                        checkCanceled();
                        // The cast requires every nested item to be an AbstractMqlDatum; any other
                        // MqlDatum implementation throws ClassCastException. The datum returned by
                        // setStreamId is the one passed on.
                        return AbstractMqlDatum.class.cast(datum).setStreamId(streamId);
                    }

                });
                return stream;
            }
        });
        return getChildAsStreamFunction().apply(nestedStream);
    }

    @Override
    void setOutputMqlSchema(MqlSchema mqlSchema) {
        super.setOutputMqlSchema(mqlSchema);
        // Flattening hands the child items under the same schema.
        getSingleChild().setOutputMqlSchema(mqlSchema);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitUnnest(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        if (sourcePath != null) {
            print("unnest", buf, sourcePath, optional(alias));
        } else {
            print("unnest", buf, sourceNode, optional(alias));
        }
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // Node and range are copied, while the path, alias and stream id are passed along as they
        // are.
        UnnestFunction copy = new UnnestFunction(copy(sourceNode), sourcePath, alias);
        copy.setSourcePathRange(copy(sourcePathRange));
        copy.setStreamId(streamId);
        return copy;
    }
}
