package org.talend.maplang.mql.datum.impl;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.FastPath;
import org.talend.maplang.mql.datum.Messages;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.MqlUnknownPathException;
import org.talend.maplang.mql.datum.PathSearchPolicy;
import org.talend.maplang.mql.datum.StoreDatum;
import org.talend.maplang.mql.datum.StreamInfo;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;

/**
 * A main datum together with extra datums (a join, several iterations). Without extra datum,
 * schema and value are those of the main datum. With extra datums, the value is a record holding
 * every datum under its alias. Paths are looked up in the extra datums first, then in the main
 * datum; streams are taken from the main datum, or from the first extra datum that has them.
 */
public abstract class AbstractMultiMqlDatum extends AbstractMqlDatum implements MultiDatum {

    private MqlDatum mainDatum;

    private Object mixedRecord;

    private RecordMqlSchema mixedSchema;

    protected AbstractMultiMqlDatum(DatumContext context, MqlDatum mainDatum) {
        super(context);
        this.mainDatum = mainDatum;
    }

    @Override
    public MqlDatum getMainDatum() {
        return mainDatum;
    }

    /**
     * True when a path that is found nowhere may give a missing value instead of an error; only
     * used when there is no extra datum.
     */
    protected boolean isPathFailureSupported() {
        return false;
    }

    /**
     * Hook applied to every stream returned by getStream.
     */
    protected Stream<MqlDatum> finalizeStream(Stream<MqlDatum> stream, boolean fromMainDatum) {
        return stream;
    }

    @Override
    public boolean hasMqlSchema() {
        return hasExtraDatum() ? true : mainDatum.hasMqlSchema();
    }

    @Override
    public MqlSchema getMqlSchema() {
        return hasExtraDatum() ? getMixedSchema() : mainDatum.getMqlSchema();
    }

    @Override
    public Object getValue() {
        if (!hasExtraDatum()) {
            return mainDatum.getValue();
        }
        if (mixedRecord == null) {
            mixedRecord = buildMixedRecord(getMixedSchema());
        }
        return mixedRecord;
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
    public boolean hasAlias() {
        return mainDatum.hasAlias();
    }

    @Override
    public String getAlias() {
        return mainDatum.getAlias();
    }

    @Override
    public boolean hasFullPath() {
        return mainDatum.hasFullPath();
    }

    @Override
    public String getFullPath() {
        return mainDatum.getFullPath();
    }

    /**
     * Every datum becomes a field named by its alias, so each of them must have one.
     */
    private RecordMqlSchema getMixedSchema() {
        if (mixedSchema == null) {
            RecordMqlSchema schema = new RecordMqlSchema(getContext());
            for (MqlDatum datum : getAllDatums()) {
                if (!datum.hasAlias()) {
                    throw new MqlDatumException(Messages.getMessage("JoinMqlDatum.aliasesAreMissing"));
                }
                schema.addField(datum.getAlias(), datum.getMqlSchema());
            }
            mixedSchema = schema;
        }
        return mixedSchema;
    }

    private Object buildMixedRecord(RecordMqlSchema schema) {
        MqlDatumBuilder mqlDatumBuilder = getContext().getDatumConfig().getMqlDatumBuilder();
        MqlDatumBuilder.RecordDatumBuilder recordDatumBuilder = mqlDatumBuilder.getRecordDatumBuilder(schema, getContext());
        for (MqlDatum datum : getAllDatums()) {
            recordDatumBuilder.addField(datum.getAlias(), datum, new MqlSchemaField(datum.getAlias()));
        }
        return recordDatumBuilder.build().getValue();
    }

    private MqlDatum[] getAllDatums() {
        MqlDatum[] datums = new MqlDatum[getExtraDatumSize() + 1];
        datums[0] = mainDatum;
        for (int i = 0; i < getExtraDatumSize(); i++) {
            datums[i + 1] = getExtraDatum(i);
        }
        return datums;
    }

    @Override
    public boolean hasStoredValue(String key) {
        if (super.hasStoredValue(key)) {
            return true;
        }
        for (MqlDatum datum : getAllDatums()) {
            if (datum instanceof StoreDatum && ((StoreDatum) datum).hasStoredValue(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This datum's own store wins (a stored null counts as absent), then the main datum, then the
     * extra datums in order.
     */
    @Override
    public Object getStoredValue(String key) {
        Object value = super.getStoredValue(key);
        if (value == null) {
            for (MqlDatum datum : getAllDatums()) {
                if (datum instanceof StoreDatum && ((StoreDatum) datum).hasStoredValue(key)) {
                    return ((StoreDatum) datum).getStoredValue(key);
                }
            }
        }
        return value;
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        return getStream(null, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        return getStream(null, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias) throws MqlDatumException {
        try {
            return finalizeStream(mainDatum.getStream(parentDatum, path, alias), true);
        } catch (MqlDatumException e) {
            for (int i = 0; i < getExtraDatumSize(); i++) {
                try {
                    return finalizeStream(getExtraDatum(i).getStream(parentDatum, path, alias), false);
                } catch (MqlDatumException e2) {
                    // try the next extra datum
                }
            }
            throw e;
        }
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias) throws MqlDatumException {
        try {
            return finalizeStream(mainDatum.getStream(parentDatum, sourceNode, alias), true);
        } catch (MqlDatumException e) {
            for (int i = 0; i < getExtraDatumSize(); i++) {
                try {
                    return finalizeStream(getExtraDatum(i).getStream(parentDatum, sourceNode, alias), false);
                } catch (MqlDatumException e2) {
                    // try the next extra datum
                }
            }
            throw e;
        }
    }

    /**
     * Fast paths are not used through a multi datum: each side resolves the path itself.
     */
    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo, FastPath fastPath)
            throws MqlDatumException {
        if (isStoredVariable(path)) {
            return getFromStore(path);
        }
        for (int i = getExtraDatumSize() - 1; i >= 0; i--) {
            try {
                Object value = getExtraDatum(i).get(path, PathSearchPolicy.LINKED_DATUM, streamInfo);
                if (!ErrorDatum.isErrorValue(value)) {
                    return value;
                }
            } catch (MqlDatumException e) {
                // try the other datums
            }
        }
        try {
            return mainDatum.get(path, pathSearchPolicy, streamInfo);
        } catch (MqlDatumException e) {
            if (!hasExtraDatum() && isPathFailureSupported()) {
                return MissingDatum.VALUE;
            }
            throw new MqlUnknownPathException(Messages.getMessage("MqlSchema.invalidPath", path), e);
        }
    }

    /**
     * Also shares the mixed record and schema already built.
     */
    protected void copyTo(AbstractMultiMqlDatum datum) {
        super.copyTo(datum);
        datum.mixedRecord = mixedRecord;
        datum.mixedSchema = mixedSchema;
    }
}
