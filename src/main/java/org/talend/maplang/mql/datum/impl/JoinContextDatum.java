package org.talend.maplang.mql.datum.impl;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.FastPath;
import org.talend.maplang.mql.datum.JoinDatum;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.PathSearchPolicy;
import org.talend.maplang.mql.datum.StreamInfo;

/**
 * An item of a stream taken from a multi datum (e.g. a join). It behaves as the item itself, but
 * a path the item cannot resolve is then looked up in the multi datum, so the other sides of the
 * join stay reachable from the item.
 */
public class JoinContextDatum extends AbstractMqlDatumWrapper {

    private MqlDatum multiDatum;

    private boolean fromMainDatum;

    /**
     * @param fromMainDatum true when the item comes from the main datum of the multi datum, false
     *        when it comes from one of its extra datums
     */
    public JoinContextDatum(DatumContext context, MqlDatum datum, MqlDatum multiDatum, boolean fromMainDatum) {
        super(context, datum);
        this.multiDatum = multiDatum;
        this.fromMainDatum = fromMainDatum;
    }

    public boolean isFromMainDatum() {
        return fromMainDatum;
    }

    @Override
    public boolean isInStream() {
        return getWrappedDatum().isInStream();
    }

    @Override
    public boolean isStartOfStream() {
        return getWrappedDatum().isStartOfStream();
    }

    /**
     * A failure of the item (exception or error value) is not final when the policy allows the
     * search to leave the item: the multi datum is then asked.
     */
    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo, FastPath fastPath)
            throws MqlDatumException {
        PathSearchPolicy policy = pathSearchPolicy != null ? pathSearchPolicy : PathSearchPolicy.FULL;
        try {
            Object value = getWrappedDatum().get(path, policy, streamInfo, fastPath);
            if (!ErrorDatum.isErrorValue(value) || !policy.searchInParents()) {
                return value;
            }
        } catch (MqlDatumException e) {
            if (!policy.searchInParents()) {
                throw e;
            }
        }
        return multiDatum.get(path, policy, streamInfo);
    }

    /**
     * The items of the streams have this datum as parent, so they also reach the multi datum.
     */
    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        return getWrappedDatum().getStream(this, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        return getWrappedDatum().getStream(this, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias) throws MqlDatumException {
        return getWrappedDatum().getStream(parentDatum, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias) throws MqlDatumException {
        return getWrappedDatum().getStream(parentDatum, sourceNode, alias);
    }

    @Override
    public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
        return new JoinMqlDatum(getContext(), this, joinedDatum, joinKind).setInStream(true);
    }

    @Override
    public MqlDatum copy(String fullPath) {
        JoinContextDatum datum = new JoinContextDatum(getContext(), getWrappedDatum().copy(fullPath), multiDatum, fromMainDatum);
        copyTo(datum);
        return datum;
    }
}
