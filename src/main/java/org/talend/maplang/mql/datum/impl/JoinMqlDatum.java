/*
 * Joins a main datum, held by the superclass, with at most one joined datum, which is exposed as
 * the single extra datum at index 0 or as no extra datum when absent. Streams built through the
 * superclass are finished in finalizeStream, which wraps each item in a JoinContextDatum that
 * records whether it came from the main side. A join has no alias or full path of its own and
 * cannot be joined again, so those calls throw. The join kind decides whether failed path lookups
 * are accepted, and isKnown turns lookup failures and missing values into false. copy rebuilds
 * both sides with the same full path and keeps the join kind.
 */
package org.talend.maplang.mql.datum.impl;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.JoinDatum;
import org.talend.maplang.mql.datum.Messages;
import org.talend.maplang.mql.datum.MissingValueException;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.PathSearchPolicy;

public class JoinMqlDatum extends AbstractMultiMqlDatum implements JoinDatum {

    /**
     * May be null, as the two-argument constructor passes; null means there is no extra datum and
     * hasJoinedDatum is false.
     */
    private MqlDatum joinedDatum;
    /**
     * Read by isPathFailureSupported: LEFT_OUTER accepts missing values on failed paths, INNER
     * does not.
     */
    private JoinKind joinKind;

    /**
     * Constructor
     * 
     * @param context [mandatory] datum context
     * @param mainDatum [mandatory] main datum
     * @param joinDatum [optional] joined datum
     * @param joinKind the join kind
     */
    public JoinMqlDatum(DatumContext context, MqlDatum mainDatum, MqlDatum joinDatum, JoinKind joinKind) {
        super(context, mainDatum);
        this.joinedDatum = joinDatum;
        this.joinKind = joinKind;
    }

    /**
     * Constructor
     * 
     * @param context [mandatory] datum context
     * @param mainDatum [mandatory] main datum
     * @param joinKind the join kind
     */
    public JoinMqlDatum(DatumContext context, MqlDatum mainDatum, JoinKind joinKind) {
        // Builds a join with no joined side, so getExtraDatumSize returns 0 and getExtraDatum(0)
        // returns null.
        this(context, mainDatum, null, joinKind);
    }

    @Override
    public boolean hasExtraDatum() {
        return this.joinedDatum != null;
    }

    @Override
    public int getExtraDatumSize() {
        // The count is 1 with a joined datum and 0 without one, matching the single slot that
        // getExtraDatum serves.
        return this.joinedDatum != null ? 1 : 0;
    }

    @Override
    public MqlDatum getExtraDatum(int index) {
        // Any index other than 0 returns null instead of throwing; index 0 also returns null when
        // there is no joined datum.
        return index == 0 ? this.joinedDatum : null;
    }

    @Override
    public boolean hasJoinedDatum() {
        return this.joinedDatum != null;
    }

    @Override
    public MqlDatum getJoinedDatum() {
        return this.joinedDatum;
    }

    @Override
    public String getAlias() {
        // Always throws: a join has no single alias to report.
        throw new MqlDatumException(Messages.getMessage("JoinMqlDatum.cannotGetAlias"));
    }

    @Override
    public String getFullPath() {
        // Always throws for the same reason: the two sides have no common full path.
        throw new MqlDatumException(Messages.getMessage("JoinMqlDatum.cannotGetFullPath"));
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        // Passes a null parent datum to the three-argument overload inherited from the superclass.
        return this.getStream(null, sourceNode, alias);
    }

    @Override
    protected Stream<MqlDatum> finalizeStream(Stream<MqlDatum> stream, boolean fromMainDatum) {
        // The fromMainDatum flag is handed to every wrapped item, so later lookups can tell
        // main-side items from joined-side items.
        return stream.map(datum -> new JoinContextDatum(getContext(), datum, this, fromMainDatum));
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        // Same delegation as the node-based overload, using a path string and a null parent.
        return this.getStream(null, path, alias);
    }

    @Override
    public JoinMqlDatum setInStream(boolean inStream) {
        // Narrows the return type so chained calls keep a JoinMqlDatum; the cast only holds if the
        // superclass returns this same instance.
        return (JoinMqlDatum) super.setInStream(inStream);
    }

    @Override
    public boolean isKnown(String path, PathSearchPolicy pathSearchPolicy) {
        try {
            // A value that is found but is the missing marker still counts as unknown, as in a
            // left outer join with no match.
            Object value = this.get(path, pathSearchPolicy);
            return !MissingDatum.isMissingValue(value);
        } catch (MqlDatumException e) {
            return false;
        } catch (MissingValueException e) {
            return false;
        }
    }

    @Override
    protected boolean isPathFailureSupported() {
        // Accept missing value for left outer joins
        return this.joinKind == JoinKind.LEFT_OUTER;
    }

    @Override
    public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
        // Always throws: a join cannot be joined again.
        throw new MqlDatumException(Messages.getMessage("JoinMqlDatum.cannotCreateJoin"));
    }

    @Override
    public MqlDatum copy(String fullPath) {
        MqlDatum mainCopy = this.getMainDatum().copy(fullPath);
        // A null joined side stays null in the copy, so the copy also reports no extra datum.
        MqlDatum joinedCopy = this.joinedDatum != null ? this.joinedDatum.copy(fullPath) : null;
        // The join kind is carried over, so a LEFT_OUTER copy still accepts path failures.
        JoinMqlDatum datum = new JoinMqlDatum(this.getContext(), mainCopy, joinedCopy, this.joinKind);
        // copyTo is applied to the new datum before it is returned.
        this.copyTo(datum);
        return datum;
    }
}
