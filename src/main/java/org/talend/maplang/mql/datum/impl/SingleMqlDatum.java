/*
 * Wraps a single value together with an optional parent, alias, full path and schema. It answers
 * path lookups, arrays and streams drawn from that value. Arrays and streams both end in
 * MqlDatumUtils.finalizeStream, which turns each raw item into a child SingleMqlDatum whose parent
 * is this datum unless another parent is passed in. Stored values fall back to the parent when the
 * parent is a StoreDatum, and joins wrap this datum as the main side of a JoinMqlDatum.
 */
package org.talend.maplang.mql.datum.impl;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.ArrayOfDatumProvider;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.JoinDatum;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.MqlUnknownPathException;
import org.talend.maplang.mql.datum.PathSearchPolicy;
import org.talend.maplang.mql.datum.StoreDatum;
import org.talend.maplang.mql.datum.StreamInfo;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;

public class SingleMqlDatum extends AbstractMqlDatum implements ArrayOfDatumProvider {

    private MqlDatum parent;

    private Object value;

    private String alias;

    private MqlSchema mqlSchema;

    private String fullPath;

    /**
     * Root datum form: no parent, alias or full path.
     */
    public SingleMqlDatum(DatumContext context, Object value, MqlSchema mqlSchema) {
        this(context, null, value, null, null, mqlSchema);
    }

    public SingleMqlDatum(DatumContext context, MqlDatum parent, Object value, String alias, String fullPath,
            MqlSchema mqlSchema) {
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

    /**
     * Defaults to strict, so an unresolvable path throws MqlUnknownPathException.
     */
    @Override
    public ArrayOfDatum getArray(String path, String alias) {
        return getArray(path, alias, true);
    }

    /**
     * Without strict, a path that cannot be resolved gives a missing array instead of
     * MqlUnknownPathException.
     */
    @Override
    public ArrayOfDatum getArray(String path, String alias, boolean strict) {
        StreamInfo streamInfo = new StreamInfo();
        Object source;
        try {
            source = getArraySource(path, streamInfo);
        } catch (MqlUnknownPathException e) {
            if (strict) {
                throw e;
            }
            source = MissingDatum.VALUE;
        }
        return newArrayOfDatum(path, alias, streamInfo, source);
    }

    /**
     * Evaluates the ELNode against this datum at FATAL severity; no path is recorded, so the
     * array's path is null.
     */
    @Override
    public ArrayOfDatum getArray(ELNode sourceNode, String alias) {
        StreamInfo streamInfo = new StreamInfo();
        Object source = getContext().evalExpr(sourceNode, new ExprEvalContext(this), SeverityLevel.FATAL);
        return newArrayOfDatum(null, alias, streamInfo, source);
    }

    /**
     * A missing value that carries a schema gives that schema to the stream info, so the item
     * schema of a missing array is still known.
     */
    protected ArrayOfDatum newArrayOfDatum(String path, String alias, StreamInfo streamInfo, Object source) {
        // nullOrMissing is fixed here from the raw source, so a missing array still reports it
        // after getArrayFromValue has turned it into a list.
        boolean nullOrMissing = source == null || MissingDatum.isMissingValue(source);
        if (MissingDatum.isMissingValueWithSchema(source)) {
            streamInfo.setMqlSchema(MissingDatum.getMissingValueSchema(source));
        }
        List<?> array = getArrayFromValue(source, streamInfo);
        return new ArrayOfDatumImpl(path, alias, streamInfo, array, nullOrMissing);
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        return getStream(null, sourceNode, alias);
    }

    /**
     * The inner getStream fills streamInfo while resolving the source; finalizeStream then reads
     * its schema and full path.
     */
    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias) throws MqlDatumException {
        StreamInfo streamInfo = new StreamInfo();
        Stream<?> stream = getStream(sourceNode, streamInfo);
        return finalizeStream(stream, streamInfo, parentDatum, null, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        return getStream(null, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias) throws MqlDatumException {
        StreamInfo streamInfo = new StreamInfo();
        Stream<?> stream = getStream(path, streamInfo);
        return finalizeStream(stream, streamInfo, parentDatum, path, alias);
    }

    /**
     * Items get this datum as parent unless the caller supplies another parent datum.
     */
    protected Stream<MqlDatum> finalizeStream(Stream<?> stream, StreamInfo streamInfo, MqlDatum parentDatum, String path,
            String alias) throws MqlDatumException {
        MqlDatum parent = parentDatum != null ? parentDatum : this;
        return MqlDatumUtils.finalizeStream(stream, streamInfo, parent, path, alias, getContext());
    }

    /**
     * This datum becomes the main side, and the new join is marked as in-stream before it is
     * returned.
     */
    @Override
    public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
        return new JoinMqlDatum(getContext(), this, joinedDatum, joinKind).setInStream(true);
    }

    /**
     * Looks in this datum's own store first and asks the parent only when the key is absent
     * locally and the parent is a StoreDatum.
     */
    @Override
    public boolean hasStoredValue(String key) {
        boolean found = super.hasStoredValue(key);
        if (found == false && parent != null) {
            if (parent instanceof StoreDatum) {
                found = ((StoreDatum) parent).hasStoredValue(key);
            }
        }
        return found;
    }

    @Override
    public Object getStoredValue(String key) {
        // A null local value counts as absent, so the parent is asked in that case too.
        Object value = super.getStoredValue(key);
        if (value == null && parent != null) {
            if (parent instanceof StoreDatum) {
                value = ((StoreDatum) parent).getStoredValue(key);
            }
        }
        return value;
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo) throws MqlDatumException {
        // Stored variables are resolved before any path lookup in the value.
        if (isStoredVariable(path)) {
            return getFromStore(path);
        }
        return super.get(path, pathSearchPolicy, streamInfo);
    }

    /**
     * The copy keeps the same parent, value, alias and schema with the new full path; copyTo is
     * applied to it before it is returned.
     */
    @Override
    public MqlDatum copy(String fullPath) {
        SingleMqlDatum datum = new SingleMqlDatum(getContext(), getParent(), getValue(), getAlias(), fullPath, getMqlSchema());
        copyTo(datum);
        return datum;
    }

    /**
     * Array view over an already-resolved list; each getStream call builds a fresh stream of child
     * datums whose parent is the enclosing SingleMqlDatum.
     */
    private class ArrayOfDatumImpl implements ArrayOfDatumProvider.ArrayOfDatum {

        private String path;

        private String alias;

        private StreamInfo streamInfo;

        private List<?> array;

        private boolean nullOrMissing;

        public ArrayOfDatumImpl(String path, String alias, StreamInfo streamInfo, List<?> array, boolean nullOrMissing) {
            this.path = path;
            this.alias = alias;
            this.streamInfo = streamInfo;
            this.array = array;
            this.nullOrMissing = nullOrMissing;
        }

        @Override
        public boolean isNullOrMissing() {
            return nullOrMissing;
        }

        @Override
        public boolean isEmpty() {
            // Reflects the resolved list, so an array that is missing but converted to an empty
            // list is both empty and null-or-missing.
            return array.isEmpty();
        }

        @Override
        public List<MqlDatum> asList() {
            return getStream().collect(Collectors.toList());
        }

        /**
         * Returns an item schema only when the stream info holds a schema and MqlSchemaUtils
         * treats it as an array; otherwise null.
         */
        @Override
        public MqlSchema getItemSchema() {
            MqlSchema arraySchema = streamInfo.hasMqlSchema() ? streamInfo.getMqlSchema() : null;
            return arraySchema != null && MqlSchemaUtils.isArray(arraySchema) ? arraySchema.getItemSchema() : null;
        }

        /**
         * Uses the stored path and alias, so items get the same implicit alias rule as path-based
         * streams.
         */
        @Override
        public Stream<MqlDatum> getStream() {
            Stream<?> stream = array.stream();
            return MqlDatumUtils.finalizeStream(stream, streamInfo, SingleMqlDatum.this, path, alias, SingleMqlDatum.this
                    .getContext());
        }

    }

}
