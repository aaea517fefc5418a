/*
 * A datum for one item of a group-by result. It answers path lookups from the group key first, and
 * otherwise from the wrapped datum. It rejects reads of the wrapped datum's current-stream fields
 * that happen outside an aggregation call. Most queries are forwarded to the wrapped datum, while
 * it always reports itself as in a stream and at the start of one. Joining, storing values and
 * copying throw, and stored-value reads go to the wrapped datum when it is a StoreDatum. isKnown
 * works by attempting get and catching MqlDatumException.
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
import org.talend.maplang.mql.datum.PathSearchPolicy;
import org.talend.maplang.mql.datum.StoreDatum;
import org.talend.maplang.mql.datum.StreamInfo;
import org.talend.maplang.mql.schema.MqlSchema;

public class GroupByItemDatum implements MqlDatum, StoreDatum {
    /**
     * Supplies global variables and the expression-language cache used to detect an aggregation
     * call.
     */
    private DatumContext context;

    /**
     * Holds the key values and stored variables that get consults before the wrapped datum.
     */
    private GroupKey groupKey;

    private MqlDatum datum;

    public GroupByItemDatum(DatumContext context, GroupKey groupKey, MqlDatum datum) {
        this.context = context;
        this.groupKey = groupKey;
        this.datum = datum;
    }

    @Override
    public boolean hasMqlSchema() {
        return datum.hasMqlSchema();
    }

    @Override
    public MqlSchema getMqlSchema() {
        return datum.getMqlSchema();
    }

    @Override
    public boolean hasParent() {
        return datum.hasParent();
    }

    @Override
    public MqlDatum getParent() {
        return datum.getParent();
    }

    @Override
    public Object getValue() {
        return datum.getValue();
    }

    @Override
    public boolean hasAlias() {
        return datum.hasAlias();
    }

    @Override
    public String getAlias() {
        return datum.getAlias();
    }

    @Override
    public boolean hasFullPath() {
        return datum.hasFullPath();
    }

    @Override
    public String getFullPath() {
        return datum.getFullPath();
    }


    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        // Passes this wrapper as the parent datum argument, unlike the overloads that accept an
        // explicit parent.
        return getStream(this, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias) throws MqlDatumException {
        return datum.getStream(parentDatum, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        return getStream(this, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias) throws MqlDatumException {
        return datum.getStream(parentDatum, path, alias);
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo, FastPath fastPath) throws MqlDatumException {
        // The fast path is ignored and a normal lookup is done.
        return get(path, pathSearchPolicy, streamInfo);
    }

    /**
     * GroupByItems cannot be joined with another MqlDatum.
     */
    @Override
    public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
        throw new MqlDatumException(Messages.getMessage("GroupItemDatum.invalidGetJoin"));
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy) throws MqlDatumException {
        // No stream information is passed for this overload.
        return get(path, pathSearchPolicy, null);
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo)
            throws MqlDatumException {
        // Lookup order is group key value, group key stored variable, global variable, the
        // aggregation guard, then the wrapped datum.
        GroupKeyValue groupKeyValue = groupKey.getGroupKeyValue(path);
        if (groupKeyValue != null) {
            return groupKeyValue.getValue();
        }

        if (groupKey.isStoredVariable(path)) {
            return groupKey.getStoredValue(path);
        }

        if(context.isGlobalVariable(path)) {
            return context.getGlobalVariableValue(path);
        }

        // If the path is referenced in an aggregation function call (MIN, MAX, SUM, AVG etc),
        // it should be found in the datum and not in the groupKey
        if (datum.isKnown(path, PathSearchPolicy.ONLY_IN_CURRENT_STREAM) && !isInAggregationFunctionCallContext()) {
            for (GroupKeyValue keyValue : groupKey.getGroupKeyValues()) {
                if (!keyValue.hasPath()) {
                    continue;
                }
                String groupKeyPath = keyValue.getPath();
                // Only the last dotted segment is compared, so "a.b.country" matches "country". A
                // path with no dot, or whose only dot is at position 0, is compared whole.
                int index1 = groupKeyPath.lastIndexOf(".");
                String lastSegment1 = index1 > 0 ? groupKeyPath.substring(index1 + 1) : groupKeyPath;
                int index2 = path.lastIndexOf(".");
                String lastSegment2 = index2 > 0 ? path.substring(index2 + 1) : path;
                if (lastSegment1.equals(lastSegment2)) {
                    throw new MqlDatumException(
                            Messages.getMessage("GroupKeyDatum.invalidGroupKey2", path, groupKeyPath));
                }
            }
            throw new MqlDatumException(Messages.getMessage("GroupItemDatum.notInAggregationFunctionCallContext", path));
        }
        return datum.get(path, pathSearchPolicy, streamInfo);
    }

    protected boolean isInAggregationFunctionCallContext() {
        // Any non-null cache entry under this key counts as being inside an aggregation call; its
        // value is not inspected.
        return context.getExprLangContext().getCache().get("org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext.AggregationCallCounter") != null;
    }

    @Override
    public boolean isRecord() {
        return datum.isRecord();
    }

    @Override
    public boolean isArray() {
        return datum.isArray();
    }

    @Override
    public boolean isMap() {
        return datum.isMap();
    }

    @Override
    public boolean isEmpty() {
        return datum.isEmpty();
    }

    @Override
    public Object getItem(int index) {
        // An out-of-range index yields MissingDatum.VALUE instead of propagating the exception.
        try {
            return datum.getItem(index);
        } catch (IndexOutOfBoundsException e) {
            return MissingDatum.VALUE;
        }
    }

    @Override
    public boolean isInStream() {
        // Always true, whatever the wrapped datum reports.
        return true;
    }

    @Override
    public boolean isStartOfStream() {
        return true;
    }

    @Override
    public Object get(String path) throws MqlDatumException {
        return get(path, PathSearchPolicy.FULL);
    }

    @Override
    public boolean isKnown(String path) {
        return isKnown(path, PathSearchPolicy.FULL);
    }

    @Override
    public boolean isKnown(String path, PathSearchPolicy pathSearchPolicy) {
        // Any MqlDatumException counts as unknown, including the group-key and aggregation guard
        // errors; other exceptions propagate.
        try {
            get(path, pathSearchPolicy);
            return true;
        } catch (MqlDatumException e) {
            return false;
        }
    }

    @Override
    public void storeValue(String key, Object value) {
        // Values cannot be stored on a group-by item.
        throw new MqlDatumException(Messages.getMessage("GroupItemDatum.invalidStoreValue"));
    }

    @Override
    public boolean hasStoredValue(String key) {
        // Checks only the wrapped datum; group key stored variables are read in get through
        // groupKey instead.
        return datum instanceof StoreDatum ? ((StoreDatum) datum).hasStoredValue(key) : false;
    }

    @Override
    public Object getStoredValue(String key) {
        return datum instanceof StoreDatum ? ((StoreDatum) datum).getStoredValue(key) : null;
    }

    @Override
    public MqlDatum copy(String fullPath) {
        // Copying is not supported for group-by items.
        throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedCopy"));
    }
}
