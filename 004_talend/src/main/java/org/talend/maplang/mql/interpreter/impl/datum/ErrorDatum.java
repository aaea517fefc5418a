/*
 * Represents a failed evaluation as a datum that carries only an error message. The message is
 * wrapped in a private ErrorValue, which getValue returns. Callers can therefore detect an error
 * on the datum (isErrorDatum) or on a raw value obtained from a lookup (isErrorValue), and read
 * the message with getError. The has/is query methods answer false. Methods that need schema,
 * parent, alias, path, stream, join, lookup, emptiness, item or copy data all throw
 * MqlDatumException with the same error-datum message.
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

public class ErrorDatum implements MqlDatum {
    /**
     * Set once in the constructor and never reassigned; the wrapped message may itself be null.
     */
    private ErrorValue value;

    /**
     * Works on raw values, not datums, so it also catches error values returned by get(...) on
     * other datums. ErrorValue instances come only from this class's constructor and the
     * errorValue factory.
     */
    public static boolean isErrorValue(Object value) {
        return value instanceof ErrorValue;
    }

    /**
     * The caller must check isErrorValue first. Any other type fails the cast with
     * ClassCastException, and null fails with NullPointerException on the getError call.
     */
    public static String getError(Object value) {
        return ((ErrorValue) value).getError();
    }

    public static boolean isErrorDatum(MqlDatum datum) {
        return datum instanceof ErrorDatum;
    }

    /**
     * Creates a bare error value with no surrounding datum, for methods that return raw values
     * rather than datums; GroupAsItemDatum tests group lookup results for such values.
     */
    public static ErrorValue errorValue(String error) {
        return new ErrorValue(error);
    }

    public ErrorDatum(String error) {
        this.value = new ErrorValue(error);
    }

    public String getError() {
        return value.getError();
    }

    @Override
    public boolean hasMqlSchema() {
        // An error has no schema, so callers should check this before getMqlSchema, which throws.
        return false;
    }

    @Override
    public MqlSchema getMqlSchema() {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.errorDatum"));
    }

    @Override
    public boolean hasParent() {
        return false;
    }

    @Override
    public MqlDatum getParent() {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.errorDatum"));
    }

    @Override
    public Object getValue() {
        // Returns the ErrorValue wrapper, not the message string; printing it gives the message
        // with an "ERROR: " prefix.
        return value;
    }

    @Override
    public boolean hasAlias() {
        return false;
    }

    @Override
    public String getAlias() {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.errorDatum"));
    }

    @Override
    public boolean hasFullPath() {
        return false;
    }

    @Override
    public String getFullPath() {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.errorDatum"));
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.errorDatum"));
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias) throws MqlDatumException {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.errorDatum"));
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.errorDatum"));
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias) throws MqlDatumException {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.errorDatum"));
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
    public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.errorDatum"));
    }

    @Override
    public Object get(String path) throws MqlDatumException {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.errorDatum"));
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy) throws MqlDatumException {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.errorDatum"));
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo) throws MqlDatumException {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.errorDatum"));
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo, FastPath fastPath)
            throws MqlDatumException {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.errorDatum"));
    }

    @Override
    public boolean isKnown(String path) {
        // A lookup on an error never succeeds, so isKnown reports false instead of throwing as get
        // does.
        return false;
    }

    @Override
    public boolean isKnown(String path, PathSearchPolicy pathSearchPolicy) {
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

    @Override
    public boolean isEmpty() {
        // Emptiness is undefined for an error, so this throws rather than answering true or false.
        throw new MqlDatumException(Messages.getMessage("MqlDatum.errorDatum"));
    }

    @Override
    public Object getItem(int index) {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.errorDatum"));
    }

    @Override
    public MqlDatum copy(String fullPath) {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.errorDatum"));
    }

    /**
     * isErrorValue tests for this private type, not the text, so a plain string holding the same
     * text is not treated as an error.
     */
    private static class ErrorValue {
        private String error;

        public ErrorValue(String error) {
            this.error = error;
        }

        public String getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ERROR: " + error;
        }
    }
}
