/*
 * Exposes the key values of one group as a read-only datum, so expressions over a group can read
 * the values the group was formed on. Path lookups try the group key's values first, then
 * variables stored on the key, then global variables from the context, and otherwise fail with an
 * unknown-path error that names the first grouping key. Stream requests are forwarded to the
 * parent datum. Schema, full path, items, joins and copies are not available and either report
 * absence or throw.
 */
package org.talend.maplang.mql.datum.impl;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.Messages;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.FastPath;
import org.talend.maplang.mql.datum.JoinDatum;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.MqlUnknownPathException;
import org.talend.maplang.mql.datum.PathSearchPolicy;
import org.talend.maplang.mql.datum.StreamInfo;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * A datum to bind constant values in groups with the master datum used to create the group.
 * 
 */
public class GroupKeyDatum implements MqlDatum {

    /**
     * Source of global variables, consulted by get after the key's own values and stored
     * variables.
     */
    private DatumContext context;

    /**
     * Holds the grouping values and stored variables that every path lookup resolves against
     * first.
     */
    private GroupKey groupKey;

    /**
     * Datum the group was created from; receives every stream request, and when it is null those
     * requests throw.
     */
    private MqlDatum parent;

    public GroupKeyDatum(DatumContext context, GroupKey groupKey, MqlDatum parent) {
        this.context = context;
        this.groupKey = groupKey;
        this.parent = parent;
    }

    @Override
    public boolean hasMqlSchema() {
        return false;
    }

    @Override
    public MqlSchema getMqlSchema() {
        return null;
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
        // A group of several keys has no single key value.
        return groupKey.hasSingleValue() ? groupKey.getSingleValue() : null;
    }

    /**
     * Only a key made of a single value can carry an alias, and only when that value has one; a
     * multi-value key never reports an alias.
     */
    @Override
    public boolean hasAlias() {
        return groupKey.hasSingleValue() && groupKey.getSingleGroupKeyValue().hasAlias();
    }

    @Override
    public String getAlias() {
        return groupKey.hasSingleValue() ? groupKey.getSingleAlias() : null;
    }

    @Override
    public boolean hasFullPath() {
        return false;
    }

    @Override
    public String getFullPath() {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedOperation"));
    }

    /**
     * Passes a null parent datum, so the parent receives no explicit parent for the stream it
     * builds.
     */
    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        return getStream(null, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias)
            throws MqlDatumException {
        // This datum holds no collection of its own, so any stream has to come from the datum the
        // group was built from.
        if (parent != null) {
            return parent.getStream(parentDatum, sourceNode, alias);
        } else {
            throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedOperation"));
        }
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        return getStream(null, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias)
            throws MqlDatumException {
        if (parent != null) {
            return parent.getStream(parentDatum, path, alias);
        } else {
            throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedOperation"));
        }
    }

    /**
     * The fast-path hint is ignored because lookups here are plain key and variable searches.
     */
    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo,
            FastPath fastPath) throws MqlDatumException {
        return get(path, pathSearchPolicy, streamInfo);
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
        throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedOperation"));
    }

    @Override
    public Object get(String path) throws MqlDatumException {
        return get(path, PathSearchPolicy.FULL);
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy) throws MqlDatumException {
        return get(path, pathSearchPolicy, null);
    }

    /**
     * Resolution order matters: a group key value shadows a stored variable of the same name,
     * which in turn shadows a global variable. The search policy and stream info are not used; the
     * parent is never searched.
     */
    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo)
            throws MqlDatumException {
        GroupKeyValue groupKeyValue = groupKey.getGroupKeyValue(path);
        if (groupKeyValue != null) {
            return groupKeyValue.getValue();
        } else if (groupKey.isStoredVariable(path)) {
            return groupKey.getStoredValue(path);
        } else if (context.isGlobalVariable(path)) {
            return context.getGlobalVariableValue(path);
        } else {
            // The error message cites the first key value as the grouping key, to show which key
            // the group was formed on.
            GroupKeyValue firstKeyValue = groupKey.getGroupKeyValues()[0];
            // Picks the most descriptive name of that key, preferring its path, then its variable,
            // then its alias; for example a key formed on variable $k with no path reports $k.
            String groupByKey = firstKeyValue.hasPath() ? firstKeyValue.getPath()
                    : firstKeyValue.hasVariable() ? firstKeyValue.getVariable()
                            : firstKeyValue.hasAlias() ? firstKeyValue.getAlias() : null;
            if (groupByKey != null) {
                throw new MqlUnknownPathException(Messages.getMessage(
                        "GroupKeyDatum.invalidGroupKey2", path, groupByKey));
            } else {
                throw new MqlUnknownPathException(Messages.getMessage(
                        "GroupKeyDatum.invalidGroupKey", path));
            }
        }
    }

    @Override
    public boolean isKnown(String path) {
        return isKnown(path, PathSearchPolicy.FULL);
    }

    /**
     * A path counts as known exactly when get resolves it, so any MqlDatumException thrown by the
     * lookup makes it unknown.
     */
    @Override
    public boolean isKnown(String path, PathSearchPolicy pathSearchPolicy) {
        try {
            get(path, pathSearchPolicy);
            return true;
        } catch (MqlDatumException e) {
            return false;
        }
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
        return false;
    }

    @Override
    public Object getItem(int index) {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedOperation"));
    }

    @Override
    public MqlDatum copy(String fullPath) {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedCopy"));
    }

}
