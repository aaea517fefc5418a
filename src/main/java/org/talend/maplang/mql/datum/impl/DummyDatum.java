package org.talend.maplang.mql.datum.impl;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.FastPath;
import org.talend.maplang.mql.datum.JoinDatum;
import org.talend.maplang.mql.datum.Messages;
import org.talend.maplang.mql.datum.MissingValueException;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.MqlUnknownPathException;
import org.talend.maplang.mql.datum.PathSearchPolicy;
import org.talend.maplang.mql.datum.StoreDatum;
import org.talend.maplang.mql.datum.StreamInfo;
import org.talend.maplang.mql.schema.MqlSchema;

public class DummyDatum implements MqlDatum, StoreDatum {

    /**
     * Set once by the constructor; each delegating method dereferences it, and copies share it.
     */
    private MqlDatum parent;

    public DummyDatum(MqlDatum parent) {
        this.parent = parent;
    }

    @Override
    public boolean hasMqlSchema() {
        return false;
    }

    @Override
    public MqlSchema getMqlSchema() {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.dummyDatum"));
    }

    @Override
    public boolean hasParent() {
        return true;
    }

    @Override
    public MqlDatum getParent() {
        return parent;
    }

    @Override
    public Object getValue() {
        // The datum's own value is the missing sentinel, so reading the dummy itself looks like an
        // absent value rather than an error.
        return MissingDatum.VALUE;
    }

    @Override
    public boolean hasAlias() {
        return false;
    }

    @Override
    public String getAlias() {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.dummyDatum"));
    }

    @Override
    public boolean hasFullPath() {
        return false;
    }

    @Override
    public String getFullPath() {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.dummyDatum"));
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        // Passes this dummy as the parent datum, so the parent builds the stream relative to the
        // dummy rather than to itself.
        return parent.getStream(this, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        return parent.getStream(this, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias) throws MqlDatumException {
        // The forms that already take a parent datum forward the caller's choice unchanged.
        return parent.getStream(parentDatum, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias) throws MqlDatumException {
        return parent.getStream(parentDatum, sourceNode, alias);
    }

    @Override
    public boolean isInStream() {
        // In a stream, but never its start.
        return true;
    }

    @Override
    public boolean isStartOfStream() {
        return false;
    }

    @Override
    public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
        // The join is built entirely by the parent; the dummy takes no part in it.
        return parent.join(joinedDatum, joinKind);
    }

    /**
     * Other MqlDatumExceptions still propagate; only MissingValueException and
     * MqlUnknownPathException are turned into a missing value. The three other get overloads
     * follow the same pattern.
     */
    @Override
    public Object get(String path) throws MqlDatumException {
        Object value = null;
        try {
            value = parent.get(path);
        } catch (MissingValueException | MqlUnknownPathException e) {
            value = MissingDatum.VALUE;
        }
        // An error value returned by the parent, not just a thrown exception, is also reported as
        // missing.
        return ErrorDatum.isErrorValue(value) ? MissingDatum.VALUE : value;
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy) throws MqlDatumException {
        Object value = null;
        try {
            value = parent.get(path, pathSearchPolicy);
        } catch (MissingValueException | MqlUnknownPathException e) {
            value = MissingDatum.VALUE;
        }
        return ErrorDatum.isErrorValue(value) ? MissingDatum.VALUE : value;
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo) throws MqlDatumException {
        Object value = null;
        try {
            value = parent.get(path, pathSearchPolicy, streamInfo);
        } catch (MissingValueException | MqlUnknownPathException e) {
            value = MissingDatum.VALUE;
        }
        return ErrorDatum.isErrorValue(value) ? MissingDatum.VALUE : value;
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo, FastPath fastPath)
            throws MqlDatumException {
        Object value = null;
        try {
            value = parent.get(path, pathSearchPolicy, streamInfo, fastPath);
        } catch (MissingValueException | MqlUnknownPathException e) {
            value = MissingDatum.VALUE;
        }
        return ErrorDatum.isErrorValue(value) ? MissingDatum.VALUE : value;
    }

    /**
     * Unlike get, isKnown is not softened: the parent's answer is returned as is.
     */
    @Override
    public boolean isKnown(String path) {
        return parent.isKnown(path);
    }

    @Override
    public boolean isKnown(String path, PathSearchPolicy pathSearchPolicy) {
        return parent.isKnown(path, pathSearchPolicy);
    }

    @Override
    public boolean isRecord() {
        return false;
    }

    @Override
    public boolean isArray() {
        return false;
    }

    @Override
    public boolean isMap() {
        return false;
    }

    /**
     * Throws even though isRecord, isArray and isMap all report false, so callers must not ask a
     * dummy whether it is empty.
     */
    @Override
    public boolean isEmpty() {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.dummyDatum"));
    }

    @Override
    public Object getItem(int index) {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.dummyDatum"));
    }

    @Override
    public MqlDatum copy(String fullPath) {
        // fullPath is ignored; the copy is a new dummy over the same parent.
        return new DummyDatum(parent);
    }

    /**
     * Writes are discarded, so hasStoredValue right after storeValue reflects only the parent's
     * store.
     */
    @Override
    public void storeValue(String key, Object value) {
    }

    @Override
    public boolean hasStoredValue(String key) {
        // A parent that is not a StoreDatum has no store: false here, null from getStoredValue.
        return parent instanceof StoreDatum ? ((StoreDatum) parent).hasStoredValue(key) : false;
    }

    @Override
    public Object getStoredValue(String key) {
        return parent instanceof StoreDatum ? ((StoreDatum) parent).getStoredValue(key) : null;
    }

}
