/*
 * Base for MQL functions that iterate over a nested collection inside each input datum, naming
 * each element with an alias. The collection is identified either by a plain path string or by an
 * expression node. getArrayOfDatum and getStream resolve it in the same order: the explicit path
 * first, then a path the context derives from the expression, and only then the expression node
 * itself. Setting the output schema also sets it on the single child, so the function must have
 * exactly one child at that point.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.ArrayOfDatumProvider;
import org.talend.maplang.mql.datum.StreamId;
import org.talend.maplang.mql.schema.MqlSchema;

public abstract class AbstractIterFunction extends AbstractMqlFunction {

    protected String sourcePath;

    protected String alias;

    protected Range sourcePathRange;

    protected ELNode sourceNode;

    protected StreamId streamId;

    public AbstractIterFunction(ELNode sourceNode, String sourcePath, String alias) {
        this.sourcePath = sourcePath;
        this.alias = alias;
        this.sourceNode = sourceNode;
    }

    /**
     * True only when the source came from an expression alone; a path takes precedence when both
     * are present.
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

    public Range getSourcePathRange() {
        return sourcePathRange;
    }

    /**
     * Prefers the range recorded for the path; otherwise uses the expression node's range, which
     * needs sourceNode to be non-null.
     */
    public Range getSourceRange() {
        return sourcePathRange != null ? sourcePathRange : sourceNode.getRange();
    }

    public void setStreamId(StreamId streamId) {
        this.streamId = streamId;
    }

    @Override
    void setOutputMqlSchema(MqlSchema mqlSchema) {
        super.setOutputMqlSchema(mqlSchema);
        // getSingleChild throws MqlFunctionException unless there is exactly one child.
        getSingleChild().setOutputMqlSchema(mqlSchema);
    }

    protected boolean isArrayOfDatumProvider(MqlDatum datum) {
        return datum instanceof ArrayOfDatumProvider;
    }

    protected ArrayOfDatumProvider.ArrayOfDatum getArrayOfDatum(ArrayOfDatumProvider nestedDatum) {
        if (sourcePath != null) {
            return nestedDatum.getArray(sourcePath, alias);
        }
        // A derived path lets the datum use its path-based lookup; null means the expression
        // cannot be turned into a path.
        String path = getContext().convertToPathIfPossible(sourceNode, nestedDatum);
        if (path != null) {
            return nestedDatum.getArray(path, alias);
        }
        return nestedDatum.getArray(sourceNode, alias);
    }

    protected Stream<MqlDatum> getStream(MqlDatum datum) {
        Stream<MqlDatum> stream = null;
        if (sourcePath != null) {
            stream = datum.getStream(sourcePath, alias);
        } else {
            // Same three-step resolution as getArrayOfDatum, but producing a stream of element
            // datums.
            String path = getContext().convertToPathIfPossible(sourceNode, datum);
            if (path != null) {
                stream = datum.getStream(path, alias);
            } else {
                stream = datum.getStream(sourceNode, alias);
            }
        }
        return stream;
    }

}
