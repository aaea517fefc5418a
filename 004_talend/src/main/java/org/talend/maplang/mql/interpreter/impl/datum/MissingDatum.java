/*
 * Null-object datum standing for an absent value, such as the sentinel a LEFT_OUTER join lookup
 * returns. The has..., is... and isKnown queries answer false, getValue returns the shared VALUE
 * sentinel, and the other accessors throw MqlDatumException with one message. Callers detect
 * absence by identity through isMissingValue or by type through isMissingDatum.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.datum.FastPath;
import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class MissingDatum implements MqlDatum {

    /**
     * MissingValue is private, so outside code cannot make another instance, and identity
     * comparison is enough to recognise it.
     */
    public static final MissingValue VALUE = new MissingValue();

    public static boolean isMissingValue(final Object value) {
        // Identity comparison, so null and any other object give false.
        return VALUE == value;
    }

    public static boolean isMissingDatum(final MqlDatum datum) {
        // Type test, so null gives false.
        return (datum instanceof MissingDatum);
    }

    @Override
    public boolean hasMqlSchema() {
        // Answers false so that callers who check first never reach the throwing getMqlSchema.
        return false;
    }

    @Override
    public MqlSchema getMqlSchema() {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.missingDatum"));
    }

    @Override
    public boolean hasParent() {
        return false;
    }

    @Override
    public MqlDatum getParent() {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.missingDatum"));
    }

    @Override
    public Object getValue() {
        // Returns the sentinel instead of throwing, so a missing datum can pass through value
        // consumers that test isMissingValue.
        return VALUE;
    }

    @Override
    public boolean hasAlias() {
        return false;
    }

    @Override
    public String getAlias() {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.missingDatum"));
    }

    @Override
    public boolean hasFullPath() {
        return false;
    }

    @Override
    public String getFullPath() {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.missingDatum"));
    }

    @Override
    public Stream<MqlDatum> getStream(final ELNode sourceNode, final String alias) throws MqlDatumException {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.missingDatum"));
    }

    @Override
    public Stream<MqlDatum> getStream(final MqlDatum parentDatum, final ELNode sourceNode, final String alias) throws MqlDatumException {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.missingDatum"));
    }

    @Override
    public Stream<MqlDatum> getStream(final String path, final String alias) throws MqlDatumException {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.missingDatum"));
    }

    @Override
    public Stream<MqlDatum> getStream(final MqlDatum parentDatum, final String path, final String alias) throws MqlDatumException {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.missingDatum"));
    }

    /**
     * Every get overload throws, while isKnown is false for any path, so callers are expected to
     * test isKnown before calling get.
     */
    @Override
    public Object get(final String path, final PathSearchPolicy pathSearchPolicy, final StreamInfo streamInfo, final FastPath fastPath) throws MqlDatumException {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.missingDatum"));
    }

    @Override
    public boolean isInStream() {
        return false;
    }

    @Override
    public boolean isStartOfStream() {
        return false;
    }

    @Override
    public JoinDatum join(final MqlDatum joinedDatum, final JoinKind joinKind) {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.missingDatum"));
    }

    @Override
    public Object get(final String path) throws MqlDatumException {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.missingDatum"));
    }

    @Override
    public Object get(final String path, final PathSearchPolicy pathSearchPolicy) throws MqlDatumException {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.missingDatum"));
    }

    @Override
    public Object get(final String path, final PathSearchPolicy pathSearchPolicy, final StreamInfo streamInfo) throws MqlDatumException {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.missingDatum"));
    }

    /**
     * Both isKnown overloads ignore the path and policy.
     */
    @Override
    public boolean isKnown(final String path) {
        return false;
    }

    @Override
    public boolean isKnown(final String path, final PathSearchPolicy pathSearchPolicy) {
        return false;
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
     * Unlike the type tests above, which answer false, isEmpty and getItem throw.
     */
    @Override
    public boolean isEmpty() {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.missingDatum"));
    }

    @Override
    public Object getItem(final int index) {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.missingDatum"));
    }

    @Override
    public MqlDatum copy(final String fullPath) {
        // A missing datum cannot be re-pathed, because copy throws as well.
        throw new MqlDatumException(Messages.getMessage("MqlDatum.missingDatum"));
    }

    /**
     * The sentinel's class; toString gives a readable form wherever the value is printed.
     */
    private static class MissingValue {

        @Override
        public String toString() {
            return "MISSING";
        }
    }
}
