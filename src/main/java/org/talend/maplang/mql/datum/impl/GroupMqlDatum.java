/*
 * Represents one group produced by a group-as clause: the datums that fell into the group, the key
 * that identifies it, and the alias under which the group is addressed. The group's array value is
 * built lazily: the item schema is taken from the first datum, an array builder from the context's
 * datum configuration assembles all items, and the result is cached. Path lookups resolve key
 * values, then stored variables (values stored here override those on the key), then the alias
 * itself, then indexed access such as alias[i].field, and finally the parent when the search
 * policy allows. Stream requests on the alias yield wrapped item datums; other paths go to the
 * parent.
 */
package org.talend.maplang.mql.datum.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.Messages;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.DatumAdapter;
import org.talend.maplang.mql.datum.FastPath;
import org.talend.maplang.mql.datum.GroupDatum;
import org.talend.maplang.mql.datum.JoinDatum;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.MqlStreamDatum;
import org.talend.maplang.mql.datum.MqlUnknownPathException;
import org.talend.maplang.mql.datum.PathSearchPolicy;
import org.talend.maplang.mql.datum.StoreDatum;
import org.talend.maplang.mql.datum.StreamInfo;
import org.talend.maplang.mql.parser.MqlUtils;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * A datum for the group as clause.
 * 
 */
public class GroupMqlDatum extends AbstractGroupDatum implements StoreDatum {

    /**
     * Supplies the datum configuration used to build the array value and to read array values,
     * plus a fallback schema lookup.
     */
    private DatumContext context;

    /**
     * Datum the group was formed from; receives stream and lookup requests this group cannot
     * answer.
     */
    private MqlDatum parent;

    /**
     * Key values and key-level stored variables, checked before anything else in get.
     */
    private GroupKey groupKey;

    /**
     * Member datums in group order; indexes in paths such as alias[2] refer to positions in this
     * list.
     */
    private List<MqlDatum> groupValues;

    /**
     * Name under which the group is referenced in paths, also returned as this datum's alias.
     */
    private String groupAs;

    /**
     * Built on first use from the first member's schema; stays null while the group has no
     * members.
     */
    private ArrayMqlSchema groupMqlSchema;

    /**
     * Cached array value of the group, filled by buildGroup on first call to getValue.
     */
    private Object group;

    /**
     * Created on the first storeValue call, so lookups must allow for it being null.
     */
    private Map<String, Object> store;

    public GroupMqlDatum(DatumContext context, MqlDatum parent, GroupKey groupKey,
            List<MqlDatum> groupValues, String groupAs) {
        super(context);
        // The members are copied into a new list, so later changes to the caller's list do not
        // alter the group.
        this.groupValues = new ArrayList<>();
        this.context = context;
        this.parent = parent;
        this.groupKey = groupKey;
        this.groupValues.addAll(groupValues);
        this.groupAs = groupAs;
    }

    @Override
    public boolean hasMqlSchema() {
        return getOrCreateGroupMqlSchema() != null;
    }

    @Override
    public MqlSchema getMqlSchema() {
        return getOrCreateGroupMqlSchema();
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
        // Builds the array only once; afterwards the cached value is returned unless the built
        // value was null.
        if (group == null) {
            buildGroup(groupValues, getOrCreateGroupMqlSchema(), context);
        }

        return group;
    }

    /**
     * Get the ArrayMqlSchema of this group, creating it if necessary.
     * 
     * @return the schema of the group, or null for an empty stream
     */
    protected ArrayMqlSchema getOrCreateGroupMqlSchema() {
        // groupMqlSchema can be null if the stream is empty.
        if (groupMqlSchema == null && !groupValues.isEmpty()) {
            // Assumes every member shares the first member's shape: only that datum is inspected
            // to describe the items.
            groupMqlSchema = new ArrayMqlSchema();
            MqlDatum itemDatum = groupValues.get(0);
            MqlSchema itemMqlSchema = itemDatum.getMqlSchema();
            // A member without its own schema gets one derived by the context from its current
            // value.
            if (itemMqlSchema == null) {
                itemMqlSchema = context.getMqlSchemaForValue(itemDatum.getValue());
            }
            groupMqlSchema.setItemSchema(itemMqlSchema);
        }

        return groupMqlSchema;
    }

    /**
     * Every member is added to the builder in list order, and only the plain value of the built
     * datum is cached, not the datum itself.
     */
    private void buildGroup(List<MqlDatum> groupValues, ArrayMqlSchema groupMqlSchema,
            DatumContext context) {
        MqlDatumBuilder mqlDatumBuilder = context.getDatumConfig().getMqlDatumBuilder();
        MqlDatumBuilder.ArrayMapDatumBuilder arrayDatumBuilder = mqlDatumBuilder
                .getArrayMapDatumBuilder(groupMqlSchema, context);
        for (MqlDatum itemDatum : groupValues) {
            arrayDatumBuilder.addItem(itemDatum);
        }
        MqlDatum arrayDatum = arrayDatumBuilder.build();
        group = arrayDatum.getValue();
    }

    /**
     * Fails when the group has no value or when the value is not an instance of the requested
     * class, for example asking for a Map when the built array is a List.
     */
    public <T> T getValue(Class<T> valueClass) {
        Object value = getValue();
        if (value == null) {
            throw new MqlDatumException(Messages.getMessage("MqlDatum.noValue"));
        }

        if (valueClass.isAssignableFrom(value.getClass())) {
            return (T) value;
        }

        throw new MqlDatumException(Messages.getMessage("MqlDatum.invalidValueClass", value.getClass(),
                valueClass));
    }

    @Override
    public boolean hasAlias() {
        // A group is always addressed through its group-as name.
        return true;
    }

    @Override
    public String getAlias() {
        return groupAs;
    }

    @Override
    public boolean hasFullPath() {
        return false;
    }

    @Override
    public String getFullPath() {
        throw new MqlDatumException(Messages.getMessage("GroupMqlDatum.cannotGetFullPath"));
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        // Passes this group as the parent datum, so a stream built from the alias or from the
        // parent is tied to this group.
        return getStream(this, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias)
            throws MqlDatumException {
        if (parent != null) {
            return parent.getStream(parentDatum, sourceNode, alias);
        } else {
            throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedOperation"));
        }
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        return getStream(this, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias)
            throws MqlDatumException {
        // Only paths starting with the group-as name are handled here; all others, and any indexed
        // forms that cannot be served, fall through to the parent below.
        if (MqlUtils.isFirstSegmentOf(groupAs, path)) {
            if (path.equals(groupAs)) {
                // Every item is copied with the group-as name as its full path and wrapped so it
                // is marked as being in a stream and refers back to this group.
                String theAlias = MqlSchemaUtils.getImplicitAliasForArrayItem(path, alias,
                        getOrCreateGroupMqlSchema());
                return groupValues.stream().map(new Function<MqlDatum, MqlDatum>() {

                    @Override
                    public MqlDatum apply(MqlDatum datum) {
                        return new GroupAsItemDatum(context, GroupMqlDatum.this, newItemDatum(
                                datum, groupAs), theAlias).setInStream(true);
                    }
                });
            } else {
                // Support `group` stream scalar values with '[' ']'
                // operators, like double[1].
                int nextOpeningSqBracketIndex = path.indexOf("["); //$NON-NLS-1$
                // Requires the bracket after the alias, for items[1] with alias items: opening
                // bracket at 5, closing at 7, index 1.
                if (nextOpeningSqBracketIndex > 0) {
                    MqlDatum groupItemDatum = null;
                    int nextClosingSqBracketIndex = path.indexOf("]");//$NON-NLS-1$
                    String indexStr = path.substring(nextOpeningSqBracketIndex + 1,
                            nextClosingSqBracketIndex);
                    int index = -1;
                    try {
                        index = Integer.parseInt(indexStr);
                    } catch (NumberFormatException e) {
                        throw new MqlDatumException(Messages.getMessage(
                                "MqlDatum.invalidIndexInPath", path), e);
                    }
                    try {
                        // An index outside the group leaves the item null, which sends the request
                        // on to the parent rather than failing here.
                        groupItemDatum = groupValues.get(index);
                    } catch (IndexOutOfBoundsException e) {
                        groupItemDatum = null;
                    }
                    if (groupItemDatum != null) {
                        // For items[1].tags the remainder after the closing bracket is .tags; the
                        // leading dot is dropped so the item receives tags.
                        if (path.length() > (nextClosingSqBracketIndex + 1)) {
                            // path is of the form: '\[\d+\].*': forward getStream() call on
                            // the groupItemDatum.
                            String relativePath = path.substring(nextClosingSqBracketIndex + 1);
                            if (relativePath.startsWith(".")) {
                                relativePath = relativePath.substring(1);
                            }
                            String theAlias = MqlSchemaUtils.getImplicitAliasForArrayItem(path, alias,
                                    getOrCreateGroupMqlSchema());
                            return groupItemDatum.getStream(relativePath, theAlias);
                        } else {
                            // path is of the form: '\[\d+\]' : stream the items of the
                            // group item if it is an array.

                            Object groupItem = groupItemDatum.getValue();
                            // Only array values can be streamed; a scalar item at that index falls
                            // through to the parent delegation.
                            DatumAdapter datumAdapter = context.getDatumConfig().getDatumAdapter();
                            if (datumAdapter.isArray(groupItem)) {
                                MqlSchema groupItemSchema = getOrCreateGroupMqlSchema()
                                        .getItemSchema();
                                // Stream items are described by the group's item schema, taken
                                // from the first member.
                                StreamInfo streamInfo = new StreamInfo();
                                streamInfo.setMqlSchema(groupItemSchema);

                                List<?> groupItemAsList = datumAdapter.getArrayAsList(groupItem);
                                Stream<?> groupItemStream = groupItemAsList.stream();
                                return MqlDatumUtils.finalizeStream(groupItemStream, streamInfo, this,
                                        path, alias, context);
                            }
                        }
                    }
                }
            }
        }

        // Reached for paths not under the group-as name and for indexed paths the group could not
        // serve.
        if (parent != null) {
            return parent.getStream(parentDatum, path, alias);
        } else {
            throw new MqlDatumException(Messages.getMessage("GroupMqlDatum.invalidStreamPath", path));
        }
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo,
            FastPath fastPath) throws MqlDatumException {
        return get(path, pathSearchPolicy, streamInfo);
    }

    @Override
    public boolean isInStream() {
        return true;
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

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo)
            throws MqlDatumException {
        // Order of resolution: key value, stored variable, the whole group, an indexed member,
        // then the parent. The parent is used only when the policy searches parents and is not
        // limited to the current stream, or this datum is in a stream but not its start, which
        // always holds for this class.
        GroupKeyValue groupKeyValue = groupKey.getGroupKeyValue(path);
        if (groupKeyValue != null) {
            return groupKeyValue.getValue();
        } else if (isVariable(path) && hasStoredValue(path)) {
            return getStoredValue(path);
        } else if (groupAs.equals(path)) {
            return getValue();
        } else if (path.startsWith(groupAs + "[")) {
            String relativePath = path;
            String segment;
            // For items[2].price the dot is at 8, so the segment is items[2]; without a dot the
            // whole path is the segment.
            int nextDotIndex = relativePath.indexOf(".");
            if (nextDotIndex > 0) {
                segment = relativePath.substring(0, nextDotIndex);
            } else {
                segment = relativePath;
            }

            int nextOpeningSqBracketIndex = segment.indexOf("[");
            if (nextOpeningSqBracketIndex > 0) {
                MqlDatum datum = null;
                int nextClosingSqBracketIndex = segment.indexOf("]");
                String strIndex = segment.substring(nextOpeningSqBracketIndex + 1,
                        nextClosingSqBracketIndex);
                int index = -1;
                try {
                    index = Integer.parseInt(strIndex);
                } catch (NumberFormatException e) {
                    throw new MqlDatumException(Messages.getMessage("MqlDatum.invalidIndexInPath",
                            relativePath), e);
                }

                try {
                    // An index past the end yields the missing-value marker instead of an error or
                    // a parent lookup.
                    datum = groupValues.get(index);
                } catch (IndexOutOfBoundsException e) {
                    return MissingDatum.VALUE;
                }

                // Looks for a second bracket after the first index; for items[1][0] it is found at
                // 8, so the member resolves [0] itself.
                nextOpeningSqBracketIndex = segment.indexOf("[", nextClosingSqBracketIndex);
                if (nextOpeningSqBracketIndex > 0) {
                    relativePath = relativePath.substring(nextOpeningSqBracketIndex);
                    return datum.get(relativePath);
                } else if (nextDotIndex > 0) {
                    // For items[2].price the member at index 2 resolves price.
                    relativePath = relativePath.substring(nextDotIndex + 1);
                    return datum.get(relativePath);
                } else {
                    return datum.getValue();
                }

            }

        } else if (parent != null
                && (pathSearchPolicy.searchInParents() && (!pathSearchPolicy.isOnlyInCurrentStream() || isInStream()
                        && !isStartOfStream()))) {
            // Avoid calling the parent if datum is a start of stream.
            return parent.get(path, pathSearchPolicy, streamInfo);
        }

        // Also reached when a path starts with the alias and a bracket but no index is found,
        // because the parent branch is skipped for those paths.
        throw new MqlUnknownPathException(Messages.getMessage("MqlSchema.invalidPath", path));
    }

    private boolean isVariable(String variable) {
        // For example $total is a variable, while $total.amount is not.
        return variable.startsWith("$") && variable.indexOf(".") < 0;
    }

    @Override
    public boolean isKnown(String path) {
        return isKnown(path, PathSearchPolicy.FULL);
    }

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
        return true;
    }

    @Override
    public boolean isMap() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return groupValues.isEmpty();
    }

    @Override
    public Object getItem(int index) {
        try {
            // Returns the member's plain value; an out-of-range index gives the missing-value
            // marker rather than throwing.
            return groupValues.get(index).getValue();
        } catch (IndexOutOfBoundsException e) {
            return MissingDatum.VALUE;
        }
    }

    /**
     * This datum is a whole group, not one of its items.
     */
    @Override
    public boolean isGroup() {
        return true;
    }

    @Override
    public boolean isGroupItem() {
        return false;
    }

    @Override
    public MqlStreamDatum groupStream() {
        // Unlike the alias stream in getStream, members are wrapped directly without being copied
        // and carry no alias.
        Stream<MqlDatum> stream = groupValues.stream().map(new Function<MqlDatum, MqlDatum>() {

            @Override
            public MqlDatum apply(MqlDatum datum) {
                return new GroupAsItemDatum(context, GroupMqlDatum.this, datum, null)
                        .setInStream(true);
            }
        });

        return new MqlStreamDatumImpl(this, stream);
    }

    @Override
    public void storeValue(String key, Object value) {
        // The store is created lazily; a later call with the same key replaces the earlier value.
        if (store == null) {
            store = new HashMap<>();
        }
        store.put(key, value);
    }

    @Override
    public boolean hasStoredValue(String key) {
        // Values stored on this group take precedence over those kept on the group key.
        if (store != null && store.containsKey(key)) {
            return true;
        } else {
            return groupKey.hasStoredValue(key);
        }
    }

    @Override
    public Object getStoredValue(String key) {
        if (store != null && store.containsKey(key)) {
            return store.get(key);
        } else {
            return groupKey.getStoredValue(key);
        }
    }

    @Override
    public MqlDatum copy(String fullPath) {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedCopy"));
    }

    /**
     * Overridable hook for the datums handed out by alias streams; by default each member is
     * copied under the group-as name.
     */
    protected MqlDatum newItemDatum(MqlDatum datum, String fullPath) {
        return datum.copy(fullPath);
    }

}
