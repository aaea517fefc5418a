/*
 * Wraps one item of a group so that expressions see both the item and its group, optionally under
 * an alias. A path that starts with the alias segment goes straight to the item. Other paths are
 * tried in order against stored variables, global variables, the group (with not-found exceptions
 * suppressed), and finally the item. Stream requests also drop a leading alias segment before
 * delegating to the item. Stored values come from the group first when it is a StoreDatum. Copies
 * rebuild the wrapper around a copy of the item but share the same group.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.GroupDatum;
import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;

public class GroupAsItemDatum extends AbstractMqlDatumWrapper {
    /**
     * The group this item belongs to; copy passes the same instance to the new wrapper.
     */
    private GroupDatum groupDatum;
    /**
     * Null means no alias, and then every path is passed through without alias stripping.
     */
    private String alias;

    public GroupAsItemDatum(MqlInterpreterContext context, GroupDatum groupDatum, MqlDatum datum, String alias) {
        super(context, datum);
        this.groupDatum = groupDatum;
        this.alias = alias;
    }

    @Override
    public boolean hasAlias() {
        return alias != null;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public Stream<MqlDatum> getStream(ELNode sourceNode, String alias) throws MqlDatumException {
        // Delegates with a null parent datum.
        return getStream(null, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias) throws MqlDatumException {
        return getWrappedDatum().getStream(parentDatum, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        return getStream(null, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias) throws MqlDatumException {
        // With alias "o", path "o.lines" is sent to the item as "lines", while "x.lines", "lines"
        // and ".lines" pass through unchanged because the dot must come after a non-empty segment.
        if (this.alias == null) {
            return getWrappedDatum().getStream(parentDatum, path, alias);
        }
        int nextDotIndex = path.indexOf(".");
        if (nextDotIndex > 0) {
            String segment = path.substring(0, nextDotIndex);
            if (this.alias.equals(segment)) {
                return getWrappedDatum().getStream(parentDatum, path.substring((nextDotIndex + 1)), alias);
            }
            return getWrappedDatum().getStream(parentDatum, path, alias);
        }
        return getWrappedDatum().getStream(parentDatum, path, alias);
    }

    @Override
    public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
        // The join is marked as already in a stream.
        return new JoinMqlDatum(getContext(), this, joinedDatum, joinKind).setInStream(true);
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo)
            throws MqlDatumException {
        // Paths that isVariable accepts skip alias handling. With alias "o", "o.id" is read from
        // the item as "id", "o" alone returns the item's whole value, and anything else goes
        // through the group-then-item search.
        if (alias != null && !isVariable(path)) {
            int nextDotIndex = path.indexOf(".");
            if (nextDotIndex > 0) {
                String segment = path.substring(0, nextDotIndex);
                if (alias.equals(segment)) {
                    return getWrappedDatum().get(path.substring((nextDotIndex + 1)), pathSearchPolicy, streamInfo);
                }
                return getInGroupOrDatum(path, pathSearchPolicy, streamInfo);
            } else if (alias.equals(path)) {
                return getWrappedDatum().getValue();
            }
            return getInGroupOrDatum(path, pathSearchPolicy, streamInfo);
        }
        return getInGroupOrDatum(path, pathSearchPolicy, streamInfo);
    }

    /**
     * The search order is stored variable, global variable, group, then item. If the group returns
     * an ErrorValue or throws MqlDatumException, the same path is retried on the item using the
     * caller's original policy.
     */
    protected Object getInGroupOrDatum(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo)
            throws MqlDatumException {
        if (isStoredVariable(path)) {
            return getFromStore(path);
        }
        if (getContext().isGlobalVariable(path)) {
            return getContext().getGlobalVariableValue(path);
        }
        try {
            // The policy is copied so that turning on noExceptionIfNotFound for the group lookup
            // does not change the policy later used on the item.
            PathSearchPolicy groupPathSearchPolicy = pathSearchPolicy.copy();
            groupPathSearchPolicy.setNoExceptionIfNotFound(true);
            Object value = groupDatum.get(path, groupPathSearchPolicy, streamInfo);
            if (!ErrorDatum.isErrorValue(value)) {
                return value;
            }
        } catch (MqlDatumException e) {
            // Ignore Exception and try to get value in datum ...
        }
        return getWrappedDatum().get(path, pathSearchPolicy, streamInfo);
    }

    @Override
    public boolean hasStoredValue(String key) {
        // A key stored on the group takes precedence over the same key on this wrapper.
        if (groupDatum instanceof StoreDatum && ((StoreDatum) groupDatum).hasStoredValue(key)) {
            return true;
        }
        return super.hasStoredValue(key);
    }

    @Override
    public Object getStoredValue(String key) {
        if (groupDatum instanceof StoreDatum && ((StoreDatum) groupDatum).hasStoredValue(key)) {
            return ((StoreDatum) groupDatum).getStoredValue(key);
        }
        return super.getStoredValue(key);
    }

    @Override
    public MqlDatum copy(String fullPath) {
        // The item is copied under the new full path, but the group and alias are reused; copyTo
        // is then applied to the new wrapper.
        GroupAsItemDatum datum = new GroupAsItemDatum(getContext(), groupDatum,
                getWrappedDatum().copy(fullPath), alias);
        copyTo(datum);
        return datum;
    }
}
