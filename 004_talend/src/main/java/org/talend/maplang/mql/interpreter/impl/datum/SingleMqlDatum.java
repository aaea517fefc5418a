/*
 * Holds one raw value with an optional parent, alias, full path and schema, all fixed at
 * construction. Streams come from the inherited getStream(..., StreamInfo) overloads and are
 * wrapped by MqlDatumUtils.finalizeStream, with this datum as the default parent of each item.
 * Stored values fall back to the parent when it is a StoreDatum, so a nested item can see
 * variables stored on the datums around it. join wraps this datum as the main side of an in-stream
 * JoinMqlDatum.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class SingleMqlDatum extends AbstractMqlDatum {

    private MqlDatum parent;

    private Object value;

    private String alias;

    private MqlSchema mqlSchema;

    private String fullPath;

    public SingleMqlDatum(final MqlInterpreterContext context, final Object value, final MqlSchema mqlSchema) {
        // No parent, alias or full path, so hasParent, hasAlias and hasFullPath are all false.
        this(context, null, value, null, null, mqlSchema);
    }

    public SingleMqlDatum(final MqlInterpreterContext context, final MqlDatum parent, final Object value, final String alias, final String fullPath, final MqlSchema mqlSchema) {
        super(context);
        this.parent = parent;
        this.value = value;
        this.alias = alias;
        this.fullPath = fullPath;
        this.mqlSchema = mqlSchema;
    }

    @Override
    public boolean hasMqlSchema() {
        return mqlSchema != null;
    }

    @Override
    public MqlSchema getMqlSchema() {
        return mqlSchema;
    }

    @Override
    public boolean hasParent() {
        return parent != null;
    }

    @Override
    public MqlDatum getParent() {
        return parent;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean hasAlias() {
        return alias != null;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public boolean hasFullPath() {
        return fullPath != null;
    }

    @Override
    public String getFullPath() {
        return fullPath;
    }

    @Override
    public Stream<MqlDatum> getStream(final ELNode sourceNode, final String alias) throws MqlDatumException {
        return getStream(null, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(final MqlDatum parentDatum, final ELNode sourceNode, final String alias) throws MqlDatumException {
        // A fresh StreamInfo is handed to the inherited overload and then read by finalizeStream
        // for the schema, item schema and full path.
        final StreamInfo streamInfo = new StreamInfo();
        final Stream<?> stream = getStream(sourceNode, streamInfo);
        // The path is null because the source is an expression node, so any implicit alias is
        // derived without a path.
        return finalizeStream(stream, streamInfo, parentDatum, null, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(final String path, final String alias) throws MqlDatumException {
        return getStream(null, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(final MqlDatum parentDatum, final String path, final String alias) throws MqlDatumException {
        final StreamInfo streamInfo = new StreamInfo();
        final Stream<?> stream = getStream(path, streamInfo);
        return finalizeStream(stream, streamInfo, parentDatum, path, alias);
    }

    protected Stream<MqlDatum> finalizeStream(final Stream<?> stream, final StreamInfo streamInfo, final MqlDatum parentDatum, final String path, final String alias) throws MqlDatumException {
        // Without an explicit parent, every streamed item takes this datum as its parent.
        final MqlDatum parent = parentDatum != null ? parentDatum : this;
        return MqlDatumUtils.finalizeStream(stream, streamInfo, parent, path, alias, getContext());
    }

    @Override
    public JoinDatum join(final MqlDatum joinedDatum, final JoinKind joinKind) {
        // This datum becomes the main side, and the join is marked as in stream.
        return new JoinMqlDatum(getContext(), this, joinedDatum, joinKind).setInStream(true);
    }

    @Override
    public boolean hasStoredValue(final String key) {
        boolean found = super.hasStoredValue(key);
        // Falls back to the parent only when the own store lacks the key; a SingleMqlDatum parent
        // repeats this step, so the search walks up the parent chain.
        if (!found && parent != null && parent instanceof StoreDatum) {
            found = ((StoreDatum)parent).hasStoredValue(key);
        }
        return found;
    }

    @Override
    public Object getStoredValue(final String key) {
        Object value = super.getStoredValue(key);
        // A null from the own store counts as absent, so a stored null is looked up on the parent.
        if (value == null && parent != null && parent instanceof StoreDatum) {
            value = ((StoreDatum)parent).getStoredValue(key);
        }
        return value;
    }

    @Override
    public Object get(final String path, final PathSearchPolicy pathSearchPolicy, final StreamInfo streamInfo) throws MqlDatumException {
        // Stored variables are answered from the store chain before any path navigation in the
        // base class.
        if (isStoredVariable(path)) {
            return getFromStore(path);
        }
        return super.get(path, pathSearchPolicy, streamInfo);
    }

    @Override
    public MqlDatum copy(final String fullPath) {
        // Parent, value, alias and schema are kept, only the full path is replaced, and copyTo
        // then passes the base-class state to the copy.
        final SingleMqlDatum datum = new SingleMqlDatum(getContext(), getParent(), getValue(), getAlias(), fullPath, getMqlSchema());
        copyTo(datum);
        return datum;
    }
}
