/*
 * Represents a join of a main datum with an optional joined datum as one datum. When there is no
 * joined datum, most reads go to the main datum. When there is one, the value and schema become a
 * record with one field per side, keyed by that side's alias, and both are built lazily and
 * cached. Path lookups try the joined side before the main side, stored values fall back from this
 * datum to the main side and then the joined side, and streams try the main side before the joined
 * side. Each streamed item is wrapped with a flag telling which side produced it.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.function.Function;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.hpath.HPathUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

public class JoinMqlDatum extends AbstractMqlDatum implements JoinDatum {

    /**
     * Primary side: parent, fallback path lookups and first choice for streams all come from here.
     */
    private MqlDatum mainDatum;

    /**
     * May be null; when null the join behaves as a view of mainDatum alone.
     */
    private MqlDatum joinedDatum;

    private JoinKind joinKind;

    /**
     * Cached value from buildMixedRecord; stays null until getValue first runs with a joined
     * datum.
     */
    private Object mixedRecord;

    /**
     * Cached record schema from buildMixedSchema; its non-null state is also what hasMqlSchema
     * reports when a joined datum exists.
     */
    private RecordMqlSchema mixedSchema;

    public JoinMqlDatum(MqlInterpreterContext context, MqlDatum mainDatum, MqlDatum joinDatum, JoinKind joinKind) {
        super(context);
        this.mainDatum = mainDatum;
        this.joinedDatum = joinDatum;
        this.joinKind = joinKind;
    }

    /**
     * Single-sided join: leaves joinedDatum null, so value, schema and stream calls go to
     * mainDatum only.
     */
    public JoinMqlDatum(MqlInterpreterContext context, MqlDatum mainDatum, JoinKind joinKind) {
        this(context, mainDatum, null, joinKind);
    }

    /**
     * With a joined datum this is true only after getMqlSchema or getValue has built and cached
     * the mixed schema.
     */
    @Override
    public boolean hasMqlSchema() {
        if (joinedDatum == null) {
            return mainDatum.hasMqlSchema();
        }
        return mixedSchema != null;
    }

    @Override
    public MqlSchema getMqlSchema() {
        if (joinedDatum == null) {
            return mainDatum.getMqlSchema();
        }
        return getMixedSchema();
    }

    @Override
    public MqlDatum getMainDatum() {
        return mainDatum;
    }

    @Override
    public boolean hasJoinedDatum() {
        return joinedDatum != null;
    }

    @Override
    public MqlDatum getJoinedDatum() {
        return joinedDatum;
    }

    @Override
    public boolean hasParent() {
        return mainDatum.hasParent();
    }

    @Override
    public MqlDatum getParent() {
        return mainDatum.getParent();
    }

    /**
     * The mixed record is built once and reused; checkAliases runs first so a side without an
     * alias fails with MqlDatumException before anything is cached.
     */
    @Override
    public Object getValue() {
        if (joinedDatum == null) {
            return mainDatum.getValue();
        }
        if (mixedRecord == null) {
            checkAliases();
            mixedRecord = buildMixedRecord(getMixedSchema());
        }
        return mixedRecord;
    }

    /**
     * Both sides need an alias because the aliases become the field names of the mixed record and
     * schema, e.g. main alias "o" and joined alias "c" give fields "o" and "c".
     */
    private void checkAliases() {
        if (mainDatum.hasAlias() && joinedDatum.hasAlias()) {
            return;
        }
        throw new MqlDatumException(Messages.getMessage("JoinMqlDatum.aliasesAreMissing"));
    }

    private RecordMqlSchema getMixedSchema() {
        if (mixedSchema == null) {
            mixedSchema = buildMixedSchema();
        }
        return mixedSchema;
    }

    /**
     * Builds a two-field record schema: the main alias holds the main datum's schema, then the
     * joined alias holds the joined datum's schema.
     */
    private RecordMqlSchema buildMixedSchema() {
        checkAliases();
        RecordMqlSchema mixedSchema = new RecordMqlSchema(getContext());
        MqlSchemaField mainField = new MqlSchemaField(mainDatum.getAlias());
        mainField.setSchema(mainDatum.getMqlSchema());
        mixedSchema.addField(mainField);
        MqlSchemaField joinedField = new MqlSchemaField(joinedDatum.getAlias());
        joinedField.setSchema(joinedDatum.getMqlSchema());
        mixedSchema.addField(joinedField);
        return mixedSchema;
    }

    /**
     * Uses the record builder from the context's datum config, adds each side's datum under its
     * alias, builds a record datum and returns only its value.
     */
    private Object buildMixedRecord(RecordMqlSchema mixedSchema) {
        MqlDatumBuilder mqlDatumBuilder = getContext().getDatumConfig().getMqlDatumBuilder();
        MqlDatumBuilder.RecordDatumBuilder recordDatumBuilder = mqlDatumBuilder.getRecordDatumBuilder(mixedSchema, getContext());
        recordDatumBuilder.addField(mainDatum.getAlias(), mainDatum, new MqlSchemaField(mainDatum.getAlias()));
        recordDatumBuilder.addField(joinedDatum.getAlias(), joinedDatum, new MqlSchemaField(joinedDatum.getAlias()));
        MqlDatum mixedRecordDatum = recordDatumBuilder.build();
        return mixedRecordDatum.getValue();
    }

    @Override
    public boolean hasAlias() {
        // True if either side has an alias, but getAlias still throws, because a join has no
        // single alias of its own.
        return mainDatum.hasAlias() || (joinedDatum != null && joinedDatum.hasAlias());
    }

    @Override
    public String getAlias() {
        throw new MqlDatumException(Messages.getMessage("JoinMqlDatum.cannotGetAlias"));
    }

    @Override
    public boolean hasFullPath() {
        return mainDatum.hasFullPath() || (joinedDatum != null && joinedDatum.hasFullPath());
    }

    @Override
    public String getFullPath() {
        throw new MqlDatumException(Messages.getMessage("JoinMqlDatum.cannotGetFullPath"));
    }

    protected boolean hasMainStoreDatum() {
        return mainDatum instanceof StoreDatum;
    }

    protected StoreDatum getMainStoreDatum() {
        return (StoreDatum) mainDatum;
    }

    protected boolean hasJoinedStoreDatum() {
        return joinedDatum instanceof StoreDatum;
    }

    protected StoreDatum getJoinedStoreDatum() {
        return (StoreDatum) joinedDatum;
    }

    /**
     * Checks this datum's own store first, then the main side and then the joined side, each only
     * when that side is a StoreDatum.
     */
    @Override
    public boolean hasStoredValue(String key) {
        return super.hasStoredValue(key) || (hasMainStoreDatum() && getMainStoreDatum().hasStoredValue(key))
                || (hasJoinedStoreDatum() && getJoinedStoreDatum().hasStoredValue(key));
    }

    @Override
    public Object getStoredValue(String key) {
        // A null from this datum's own store counts as absent, so a key that holds null locally is
        // looked up again on the sides; the main side wins when both sides hold the key.
        Object value = super.getStoredValue(key);
        if (value == null) {
            if (hasMainStoreDatum() && getMainStoreDatum().hasStoredValue(key)) {
                value = getMainStoreDatum().getStoredValue(key);
            } else if (hasJoinedStoreDatum() && getJoinedStoreDatum().hasStoredValue(key)) {
                value = getJoinedStoreDatum().getStoredValue(key);
            }
        }
        return value;
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        return getStream(null, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias) throws MqlDatumException {
        Stream<MqlDatum> stream = null;
        // One-element array so the anonymous Function can read which side produced the stream; it
        // is set before the stream is returned, so each mapped item sees the final flag.
        final boolean[] fromMainDatum = new boolean[1];
        try {
            stream = mainDatum.getStream(parentDatum, sourceNode, alias);
            fromMainDatum[0] = true;
        } catch (MqlDatumException e) {
            if (joinedDatum == null) {
                throw e;
            }
            stream = joinedDatum.getStream(parentDatum, sourceNode, alias);
            fromMainDatum[0] = false;
        }
        // Every item is wrapped in a JoinContextDatum that keeps this join and the side flag.
        return stream.map(new Function<MqlDatum, MqlDatum>() {
            @Override
            public MqlDatum apply(MqlDatum datum) {
                return new JoinContextDatum(getContext(), datum, JoinMqlDatum.this, fromMainDatum[0]);
            }
        });
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        return getStream(null, path, alias);
    }

    /**
     * Same main-then-joined fallback as the ELNode form, with the source given as a path string.
     */
    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias) throws MqlDatumException {
        Stream<MqlDatum> stream = null;
        final boolean[] fromMainDatum = new boolean[1];
        try {
            stream = mainDatum.getStream(parentDatum, path, alias);
            fromMainDatum[0] = true;
        } catch (MqlDatumException e) {
            if (joinedDatum == null) {
                throw e;
            }
            stream = joinedDatum.getStream(parentDatum, path, alias);
            fromMainDatum[0] = false;
        }
        return stream.map(new Function<MqlDatum, MqlDatum>() {
            @Override
            public MqlDatum apply(MqlDatum datum) {
                return new JoinContextDatum(getContext(), datum, JoinMqlDatum.this, fromMainDatum[0]);
            }
        });
    }

    @Override
    public JoinMqlDatum setInStream(boolean inStream) {
        return (JoinMqlDatum) super.setInStream(inStream);
    }

    /**
     * Takes the first path segment: the text before the index HPathUtils.nextDotIndex returns if
     * that index is positive, else the whole path. Returns null if the segment contains '[', so
     * "items[0]" yields no alias.
     */
    protected String getPossibleAlias(String relativePath) {
        int nextDotIndex = HPathUtils.nextDotIndex(relativePath);
        String segment = nextDotIndex > 0 ? relativePath.substring(0, nextDotIndex) : relativePath;
        return segment.indexOf("[") >= 0 ? null : segment;
    }

    /**
     * A path counts as known only if get resolves it to a value that is not the missing marker;
     * both lookup exceptions map to false.
     */
    @Override
    public boolean isKnown(String path, PathSearchPolicy pathSearchPolicy) {
        try {
            Object value = get(path, pathSearchPolicy);
            return !MissingDatum.isMissingValue(value);
        } catch (MqlDatumException e1) {
            return false;
        } catch (MissingValueException e2) {
            return false;
        }
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo) throws MqlDatumException {
        if (isStoredVariable(path)) {
            return getFromStore(path);
        }
        Object value = null;
        boolean found = false;
        if (hasJoinedDatum()) {
            try {
                value = getJoinedDatum().get(path, PathSearchPolicy.JOINED_DATUM, streamInfo);
                found = !ErrorDatum.isErrorValue(value);
            } catch (MqlDatumException e) {
            }
        }
        // Fallback to the main side with the caller's policy. On failure, a LEFT_OUTER join
        // without a joined datum yields MissingDatum.VALUE; every other case, including LEFT_OUTER
        // with a joined datum, throws MqlUnknownPathException.
        if (!found) {
            try {
                value = mainDatum.get(path, pathSearchPolicy, streamInfo);
            } catch (MqlDatumException e2) {
                if (hasJoinedDatum()) {
                    throw new MqlUnknownPathException(Messages.getMessage("MqlSchema.invalidPath", path), e2);
                } else if (joinKind == JoinKind.LEFT_OUTER) {
                    return MissingDatum.VALUE;
                }
                throw new MqlUnknownPathException(Messages.getMessage("MqlSchema.invalidPath", path), e2);
            }
        }
        return value;
    }

    /**
     * A join cannot itself be joined again; the call always throws.
     */
    @Override
    public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
        throw new MqlDatumException(Messages.getMessage("JoinMqlDatum.cannotCreateJoin"));
    }

    /**
     * Copies both sides with the new full path, keeps the join kind, and hands over the cached
     * mixed record and schema references so the copy does not rebuild them.
     */
    @Override
    public MqlDatum copy(String fullPath) {
        MqlDatum mainCopy = mainDatum.copy(fullPath);
        MqlDatum joinedCopy = joinedDatum != null ? joinedDatum.copy(fullPath) : null;
        JoinMqlDatum datum = new JoinMqlDatum(getContext(), mainCopy, joinedCopy, joinKind);
        datum.mixedRecord = mixedRecord;
        datum.mixedSchema = mixedSchema;
        copyTo(datum);
        return datum;
    }

}
