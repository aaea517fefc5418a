/*
 * Gives datums that hold no data one shared behaviour: most has/is queries answer false, and each
 * call that would return content, a stream, a join or a copy throws a new MqlDatumException. The
 * message comes from a key built once in the constructor, so a subclass only chooses that key. A
 * caller that checks hasMqlSchema, hasParent, hasAlias or hasFullPath first never reaches the
 * throwing getter.
 */
package org.talend.maplang.mql.datum.impl;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.FastPath;
import org.talend.maplang.mql.datum.JoinDatum;
import org.talend.maplang.mql.datum.Messages;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.PathSearchPolicy;
import org.talend.maplang.mql.datum.StreamInfo;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * Base of the datums that only stand for a special value (missing, error): they have no schema,
 * parent, alias or content, and every content access throws the message "MqlDatum." + key.
 */
public abstract class InternalDatum implements MqlDatum {

    /**
     * Already carries the "MqlDatum." prefix, so a subclass passing "foo" gets messages looked up
     * under "MqlDatum.foo".
     */
    private String messageKey;

    protected InternalDatum(String key) {
        this.messageKey = "MqlDatum." + key; //$NON-NLS-1$
    }

    /**
     * Builds a fresh exception on each call, resolving the message through Messages at that
     * moment, so each throw has its own stack trace.
     */
    protected MqlDatumException newException() {
        return new MqlDatumException(Messages.getMessage(messageKey));
    }

    @Override
    public boolean hasMqlSchema() {
        return false;
    }

    @Override
    public MqlSchema getMqlSchema() {
        throw newException();
    }

    @Override
    public boolean hasParent() {
        return false;
    }

    @Override
    public MqlDatum getParent() {
        throw newException();
    }

    @Override
    public boolean hasAlias() {
        return false;
    }

    @Override
    public String getAlias() {
        throw newException();
    }

    @Override
    public boolean hasFullPath() {
        return false;
    }

    @Override
    public String getFullPath() {
        throw newException();
    }

    /**
     * All four getStream overloads throw whatever the path, node or parent, so this datum can
     * never be the source of a stream.
     */
    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        throw newException();
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        throw newException();
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias) throws MqlDatumException {
        throw newException();
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias) throws MqlDatumException {
        throw newException();
    }

    @Override
    public boolean isInStream() {
        return false;
    }

    @Override
    public boolean isStartOfStream() {
        return false;
    }

    /**
     * Joining is refused, so this datum can never take part in a JoinDatum.
     */
    @Override
    public JoinDatum join(MqlDatum datum, JoinKind joinKind) {
        throw newException();
    }

    /**
     * Every get overload throws regardless of path, policy, stream info or fast path; isKnown
     * instead answers false, so a path can be tested without catching.
     */
    @Override
    public Object get(String path) throws MqlDatumException {
        throw newException();
    }

    @Override
    public Object get(String path, PathSearchPolicy searchPolicy) throws MqlDatumException {
        throw newException();
    }

    @Override
    public Object get(String path, PathSearchPolicy searchPolicy, StreamInfo streamInfo) throws MqlDatumException {
        throw newException();
    }

    @Override
    public Object get(String path, PathSearchPolicy searchPolicy, StreamInfo streamInfo, FastPath fastPath)
            throws MqlDatumException {
        throw newException();
    }

    @Override
    public boolean isKnown(String path) {
        return false;
    }

    @Override
    public boolean isKnown(String path, PathSearchPolicy searchPolicy) {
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
     * Unlike the other is-queries, this throws instead of answering, since there is no content
     * that could be empty or not.
     */
    @Override
    public boolean isEmpty() {
        throw newException();
    }

    @Override
    public Object getItem(int index) {
        throw newException();
    }

    /**
     * Throws, so this datum cannot be copied under another full path.
     */
    @Override
    public MqlDatum copy(String fullPath) {
        throw newException();
    }
}
