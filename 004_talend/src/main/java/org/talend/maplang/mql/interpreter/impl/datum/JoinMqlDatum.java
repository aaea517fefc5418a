/*
 * Joins a main datum with an optional joined datum so that path lookups, streams and stored values
 * are resolved against both sides. With no joined datum, most calls pass straight to the main
 * datum. With one, the value is a lazily built record that has one field per side, each named by
 * that side's alias. Path lookups try the joined side first and then the main side. Stream
 * requests try the main side first and then the joined side, wrapping each item in a
 * JoinContextDatum that records which side produced it. The mixed schema and the mixed record are
 * cached on first use and handed to copies by reference.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.function.Function;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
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
     * Dereferenced with no null check throughout, so it must be non-null.
     */
    private MqlDatum mainDatum;

    /**
     * Null when built through the three-argument constructor; every method then behaves as a thin
     * wrapper around the main datum.
     */
    private MqlDatum joinedDatum;

    /**
     * Only read by get: it decides whether a failed lookup on a one-sided join yields
     * MissingDatum.VALUE (LEFT_OUTER) or an exception.
     */
    private JoinKind joinKind;

    /**
     * Record built once by getValue and returned on every later call; it is not rebuilt
     * afterwards.
     */
    private Object mixedRecord;

    /**
     * Cache filled by getMixedSchema on first call.
     */
    private RecordMqlSchema mixedSchema;

    public JoinMqlDatum(final MqlInterpreterContext context, final MqlDatum mainDatum, final MqlDatum joinDatum, final JoinKind joinKind) {
        super(context);
        this.mainDatum = mainDatum;
        this.joinedDatum = joinDatum;
        this.joinKind = joinKind;
    }

    public JoinMqlDatum(final MqlInterpreterContext context, final MqlDatum mainDatum, final JoinKind joinKind) {
        this(context, mainDatum, null, joinKind);
    }

    @Override
    public boolean hasMqlSchema() {
        // With a joined datum this only checks the cache, so it is false until getMqlSchema or
        // getValue has built the mixed schema.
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
        // The first call builds and caches the schema, and throws if either side lacks an alias.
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

    @Override
    public Object getValue() {
        if (joinedDatum == null) {
            return mainDatum.getValue();
        }
        if (mixedRecord == null) {
            // Checked here too because a copied join may already hold a cached schema, and
            // buildMixedRecord reads both aliases.
            checkAliases();
            mixedRecord = buildMixedRecord(getMixedSchema());
        }
        return mixedRecord;
    }

    private void checkAliases() {
        // Both aliases are required because they become the two field names of the mixed record.
        if (!mainDatum.hasAlias() || !joinedDatum.hasAlias()) {
            throw new MqlDatumException(Messages.getMessage("JoinMqlDatum.aliasesAreMissing"));
        }
    }

    private RecordMqlSchema getMixedSchema() {
        if (mixedSchema == null) {
            mixedSchema = buildMixedSchema();
        }
        return mixedSchema;
    }

    /**
     * Main field first, then joined field, each carrying its side's schema; for example, aliases
     * "o" and "c" give a record schema {o: main schema, c: joined schema}.
     */
    private RecordMqlSchema buildMixedSchema() {
        checkAliases();
        final RecordMqlSchema mixedSchema = new RecordMqlSchema(getContext());

        final MqlSchemaField mainField = new MqlSchemaField(mainDatum.getAlias());
        mainField.setSchema(mainDatum.getMqlSchema());
        mixedSchema.addField(mainField);

        final MqlSchemaField joinedField = new MqlSchemaField(joinedDatum.getAlias());
        joinedField.setSchema(joinedDatum.getMqlSchema());
        mixedSchema.addField(joinedField);

        return mixedSchema;
    }

    /**
     * Fields are added in the same order as in buildMixedSchema, and the raw value of the built
     * record datum is returned, not the datum itself.
     */
    private Object buildMixedRecord(final RecordMqlSchema mixedSchema) {
        final MqlDatumBuilder mqlDatumBuilder = getContext().getDatumConfig().getMqlDatumBuilder();
        final MqlDatumBuilder.RecordDatumBuilder recordDatumBuilder = mqlDatumBuilder.getRecordDatumBuilder(mixedSchema, getContext());
        recordDatumBuilder.addField(mainDatum.getAlias(), mainDatum, new MqlSchemaField(mainDatum.getAlias()));
        recordDatumBuilder.addField(joinedDatum.getAlias(), joinedDatum, new MqlSchemaField(joinedDatum.getAlias()));
        final MqlDatum mixedRecordDatum = recordDatumBuilder.build();
        return mixedRecordDatum.getValue();
    }

    @Override
    public boolean hasAlias() {
        // True if either side has an alias, but getAlias below always throws, so no single alias
        // can be read from a join.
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

    /**
     * The getters below cast without checking, so callers test the matching has... method first.
     */
    protected boolean hasMainStoreDatum() {
        return (mainDatum instanceof StoreDatum);
    }

    protected StoreDatum getMainStoreDatum() {
        return (StoreDatum) mainDatum;
    }

    protected boolean hasJoinedStoreDatum() {
        return (joinedDatum instanceof StoreDatum);
    }

    protected StoreDatum getJoinedStoreDatum() {
        return (StoreDatum) joinedDatum;
    }

    @Override
    public boolean hasStoredValue(final String key) {
        // Lookup order is this datum's own store, then the main side, then the joined side.
        return super.hasStoredValue(key)
                || (hasMainStoreDatum() && getMainStoreDatum().hasStoredValue(key))
                || (hasJoinedStoreDatum() && getJoinedStoreDatum().hasStoredValue(key));
    }

    @Override
    public Object getStoredValue(final String key) {
        Object value = super.getStoredValue(key);
        // A null from the own store counts as absent, so a stored null falls through to the sides;
        // the main side is checked before the joined side.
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
    public Stream<MqlDatum> getStream(final ELNode sourceNode, final String alias) throws MqlDatumException {
        return getStream(null, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(final MqlDatum parentDatum, final ELNode sourceNode, final String alias) throws MqlDatumException {
        Stream<MqlDatum> stream = null;
        // A one-element array, because a local assigned inside try/catch cannot be captured by the
        // anonymous Function; it is set before the stream is returned.
        final boolean[] fromMainDatum = new boolean[1];
        try {
            // Any MqlDatumException from the main side triggers the fallback. Without a joined
            // datum it is rethrown, and exceptions from the joined side propagate.
            stream = mainDatum.getStream(parentDatum, sourceNode, alias);
            fromMainDatum[0] = true;
        } catch (final MqlDatumException e) {
            if (joinedDatum == null) {
                throw e;
            }
            stream = joinedDatum.getStream(parentDatum, sourceNode, alias);
            fromMainDatum[0] = false;
        }
        return stream.map(new Function<MqlDatum, MqlDatum>() {

            @Override
            public MqlDatum apply(final MqlDatum datum) {
                // Each item keeps a link to this join and to the side it came from, so later
                // lookups on the item can reach the join.
                return new JoinContextDatum(getContext(), datum, JoinMqlDatum.this, fromMainDatum[0]);
            }

        });
    }

    @Override
    public Stream<MqlDatum> getStream(final String path, final String alias) throws MqlDatumException {
        return getStream(null, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(final MqlDatum parentDatum, final String path, final String alias) throws MqlDatumException {
        Stream<MqlDatum> stream = null;
        final boolean[] fromMainDatum = new boolean[1];
        try {
            // Same main-then-joined fallback as the ELNode overload, applied to a path string.
            stream = mainDatum.getStream(parentDatum, path, alias);
            fromMainDatum[0] = true;
        } catch (final MqlDatumException e) {
            if (joinedDatum == null) {
                throw e;
            }
            stream = joinedDatum.getStream(parentDatum, path, alias);
            fromMainDatum[0] = false;
        }
        return stream.map(new Function<MqlDatum, MqlDatum>() {

            @Override
            public MqlDatum apply(final MqlDatum datum) {
                return new JoinContextDatum(getContext(), datum, JoinMqlDatum.this, fromMainDatum[0]);
            }
        });
    }

    @Override
    public JoinMqlDatum setInStream(final boolean inStream) {
        // Narrows the return type so that SingleMqlDatum.join can return the result of setInStream
        // as a JoinDatum.
        return (JoinMqlDatum)super.setInStream(inStream);
    }

    /**
     * Returns the first dot-separated segment, or null if that segment contains "["; "orders.id"
     * gives "orders", "items[0].id" gives null, and ".a" (dot at index 0) gives ".a".
     */
    protected String getPossibleAlias(final String relativePath) {
        final int nextDotIndex = relativePath.indexOf(".");
        final String segment = nextDotIndex > 0 ? relativePath.substring(0, nextDotIndex) : relativePath;
        return segment.indexOf("[") >= 0 ? null : segment;
    }

    @Override
    public boolean isKnown(final String path, final PathSearchPolicy pathSearchPolicy) {
        // Both exception kinds and the missing sentinel all map to false, so a LEFT_OUTER miss
        // reads as unknown rather than failing.
        try {
            final Object value = get(path, pathSearchPolicy);
            return !MissingDatum.isMissingValue(value);
        } catch (final MqlDatumException e) {
            return false;
        } catch (final MissingValueException e) {
            return false;
        }
    }

    @Override
    public Object get(final String path, final PathSearchPolicy pathSearchPolicy, final StreamInfo streamInfo) throws MqlDatumException {
        // Stored variables are answered from the store before either side is searched.
        if (isStoredVariable(path)) {
            return getFromStore(path);
        }
        Object value = null;
        boolean found = false;
        if (hasJoinedDatum()) {
            try {
                // The joined side is always searched with JOINED_DATUM, whatever policy the caller
                // passed; an exception or an error value counts as not found and the main side is
                // tried.
                value = getJoinedDatum().get(path, PathSearchPolicy.JOINED_DATUM, streamInfo);
                found = !ErrorDatum.isErrorValue(value);
            } catch (final MqlDatumException e) {
            }
        }
        if (!found) {
            try {
                // The main side uses the caller's policy, and its value wins whenever the joined
                // side did not find the path.
                value = mainDatum.get(path, pathSearchPolicy, streamInfo);
            } catch (final MqlDatumException e) {
                // With a joined datum, failing on both sides is an unknown path. Without one,
                // LEFT_OUTER returns the missing sentinel and other kinds throw.
                if (hasJoinedDatum()) {
                    throw new MqlUnknownPathException(Messages.getMessage("MqlSchema.invalidPath", path), e);
                }
                if (joinKind == JoinKind.LEFT_OUTER) {
                    return MissingDatum.VALUE;
                } else {
                    throw new MqlUnknownPathException(Messages.getMessage("MqlSchema.invalidPath", path), e);
                }
            }
        }
        return value;
    }

    @Override
    public JoinDatum join(final MqlDatum joinedDatum, final JoinKind joinKind) {
        // Nested joins are refused, so a join always has exactly one main datum and at most one
        // joined datum.
        throw new MqlDatumException(Messages.getMessage("JoinMqlDatum.cannotCreateJoin"));
    }

    @Override
    public MqlDatum copy(final String fullPath) {
        // Both sides are copied with the same full path, while the cached record and schema are
        // shared by reference, and copyTo then passes the base-class state to the copy.
        final MqlDatum mainCopy = mainDatum.copy(fullPath);
        final MqlDatum joinedCopy = joinedDatum != null ? joinedDatum.copy(fullPath) : null;
        final JoinMqlDatum datum = new JoinMqlDatum(getContext(), mainCopy, joinedCopy, joinKind);
        datum.mixedRecord = mixedRecord;
        datum.mixedSchema = mixedSchema;
        copyTo(datum);
        return datum;
    }
}
