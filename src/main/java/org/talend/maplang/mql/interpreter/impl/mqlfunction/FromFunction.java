/*
 * Opens a stream of data from the input, either by a source path or, when no path is set, by a
 * source expression node, in both cases under an optional alias. Each datum is tagged lazily as a
 * start-of-stream item and stamped with this function's stream id; the stream is then wrapped in a
 * stream datum and handed to the single child stream function, whose result is the output. The
 * output schema set on this function is pushed down to that child too.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.function.Function;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.StreamId;
import org.talend.maplang.mql.datum.impl.AbstractMqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * Implement a from function reading a stream either from a source path or from a source expression.
 */
public class FromFunction extends AbstractMqlFunction implements MqlSingleFunction {
    private String sourcePath;
    private String alias;
    private Range sourcePathRange;
    /**
     * Used only when sourcePath is null; a path takes precedence in apply and print.
     */
    private ELNode sourceNode;
    /**
     * Set by the caller before apply; every datum of the stream receives it, null if never set.
     */
    private StreamId streamId;

    public FromFunction(ELNode sourceNode, String sourcePath, String alias) {
        this.sourceNode = sourceNode;
        this.sourcePath = sourcePath;
        this.alias = alias;
    }

    /**
     * True only for the expression form; a function built with both a node and a path counts as
     * path based.
     */
    public boolean hasExpressionSourceNode() {
        return this.sourceNode != null && this.sourcePath == null;
    }

    public ELNode getSourceNode() {
        return this.sourceNode;
    }

    public boolean hasSourcePath() {
        return this.sourcePath != null;
    }

    public String getSourcePath() {
        return this.sourcePath;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setSourcePathRange(Range range) {
        this.sourcePathRange = range;
    }

    public Range getSourceRange() {
        // Falls back to the node's own range when no path range was set, which needs a source node
        // in that case.
        return this.sourcePathRange != null ? this.sourcePathRange : this.sourceNode.getRange();
    }

    public void setStreamId(StreamId streamId) {
        this.streamId = streamId;
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();

        Stream<MqlDatum> stream = null;
        if (sourcePath != null) {
            stream = input.getStream(sourcePath, alias);
        } else {
            stream = input.getStream(sourceNode, alias);
        }

        // Flag each datum of the stream using the "startOfStream" property
        stream = stream.map(new Function<MqlDatum, MqlDatum>() {

            @Override
            public MqlDatum apply(MqlDatum datum) {
                // Both mappings are lazy and run per datum as the child consumes the stream, so
                // cancellation is checked per datum too.
                checkCanceled();
                // The cast needs every datum of the source stream to be an AbstractMqlDatum.
                return ((AbstractMqlDatum) datum).setStartOfStream(true);
            }

        });

        // Associate stream id
        stream = stream.map(new Function<MqlDatum, MqlDatum>() {

            @Override
            public MqlDatum apply(MqlDatum datum) {
                checkCanceled();
                return ((AbstractMqlDatum)datum).setStreamId(streamId);
            }
        });

        // The stream datum is built from the mapped stream and the original input.
        return getChildAsStreamFunction().apply(newMqlStreamDatum(stream, input));
    }

    @Override
    void setOutputMqlSchema(MqlSchema mqlSchema) {
        super.setOutputMqlSchema(mqlSchema);

        // Keeps the child's output schema identical to this function's.
        getSingleChild().setOutputMqlSchema(mqlSchema);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitFrom(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        if (sourcePath != null) {
            print("from", buf, sourcePath, optional(alias));
        } else {
            print("from", buf, sourceNode, optional(alias));
        }
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        FromFunction copy = new FromFunction(copy(sourceNode), sourcePath, alias);
        copy.setSourcePathRange(copy(sourcePathRange));
        copy.setStreamId(streamId);
        return copy;
    }
}
