/*
 * Wraps one item of a group together with its GroupDatum and an optional alias, so that paths
 * written against the item can also reach group-level values. A path whose first segment is the
 * alias is stripped of it and resolved on the wrapped datum, while the bare alias yields the
 * wrapped datum's whole value. Every other path goes through getInGroupOrDatum, which tries stored
 * variables, then global variables, then the group, and last the wrapped datum. Stored values are
 * looked up in the group first, then in this wrapper's own store.
 */
package org.talend.maplang.mql.datum.impl;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.hpath.HPathUtils;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.GroupDatum;
import org.talend.maplang.mql.datum.JoinDatum;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.PathSearchPolicy;
import org.talend.maplang.mql.datum.StoreDatum;
import org.talend.maplang.mql.datum.StreamInfo;

public class GroupAsItemDatum extends AbstractMqlDatumWrapper {

    private GroupDatum groupDatum;
    private String alias;

    public GroupAsItemDatum(DatumContext context, GroupDatum groupDatum, MqlDatum datum, String alias) {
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
        // A null parent datum is passed, leaving the choice to the wrapped datum.
        return getStream(null, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode, String alias)
            throws MqlDatumException {
        return getWrappedDatum().getStream(parentDatum, sourceNode, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(String path, String alias) throws MqlDatumException {
        return getStream(null, path, alias);
    }

    @Override
    public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path, String alias) throws MqlDatumException {
        // Without an alias, the path reaches the wrapped datum unchanged.
        if (this.alias == null) {
            return getWrappedDatum().getStream(parentDatum, path, alias);
        }
        // With alias "o", the stream path "o.items" becomes "items" on the wrapped datum, while
        // "x.items" and a bare "o" pass through unchanged, since the bare-alias case is handled
        // only by get.
        int nextDotIndex = HPathUtils.nextDotIndex(path);
        if (nextDotIndex > 0) {
            String segment = path.substring(0, nextDotIndex);
            if (this.alias.equals(segment)) {
                return getWrappedDatum().getStream(parentDatum, path.substring(nextDotIndex + 1), alias);
            } else {
                return getWrappedDatum().getStream(parentDatum, path, alias);
            }
        } else {
            return getWrappedDatum().getStream(parentDatum, path, alias);
        }
    }

    @Override
    public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
        // This wrapper, not the wrapped datum, is the left side of the join, so alias stripping
        // and group lookups keep working inside the join.
        return new JoinMqlDatum(getContext(), this, joinedDatum, joinKind).setInStream(true);
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo) throws MqlDatumException {
        // Paths that isVariable accepts skip alias handling and go straight to the store, global
        // and group lookup.
        if (alias == null || isVariable(path)) {
            return getInGroupOrDatum(path, pathSearchPolicy, streamInfo);
        }
        int nextDotIndex = HPathUtils.nextDotIndex(path);
        if (nextDotIndex > 0) {
            String segment = path.substring(0, nextDotIndex);
            if (alias.equals(segment)) {
                return getWrappedDatum().get(path.substring(nextDotIndex + 1), pathSearchPolicy, streamInfo);
            } else {
                return getInGroupOrDatum(path, pathSearchPolicy, streamInfo);
            }
        } else {
            // A path equal to the alias, e.g. "o" with alias "o", returns the wrapped datum's
            // entire value rather than looking up a field named "o".
            if (alias.equals(path)) {
                return getWrappedDatum().getValue();
            } else {
                return getInGroupOrDatum(path, pathSearchPolicy, streamInfo);
            }
        }

    }

    /**
     * The order matters: a stored variable shadows a global variable, and both shadow group and
     * item fields of the same name.
     */
    protected Object getInGroupOrDatum(String path, PathSearchPolicy pathSearchPolicy, StreamInfo streamInfo)
            throws MqlDatumException {
        if (isStoredVariable(path)) {
            return getFromStore(path);
        } else if (getContext().isGlobalVariable(path)) {
            return getContext().getGlobalVariableValue(path);
        } else {
            try {
                // The policy is copied so that setting noExceptionIfNotFound for the group probe
                // leaves the caller's policy untouched; the final fallback uses the original
                // policy and may still throw.
                PathSearchPolicy groupPathSearchPolicy = pathSearchPolicy.copy();
                groupPathSearchPolicy.setNoExceptionIfNotFound(true);
                Object value = groupDatum.get(path, groupPathSearchPolicy, streamInfo);
                // An error value from the group counts as not found, so the lookup falls through
                // to the wrapped datum.
                if (!ErrorDatum.isErrorValue(value)) {
                    return value;
                }
            } catch (MqlDatumException e) {
                // Not found in group: fall back to the wrapped datum
            }
            return getWrappedDatum().get(path, pathSearchPolicy, streamInfo);
        }
    }

    @Override
    public boolean hasStoredValue(String key) {
        // A value stored on the group takes precedence over one stored on this item under the same
        // key.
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
        // The wrapped datum is copied with the new full path, but the group datum and alias are
        // shared with the original; copyTo then carries over the wrapper's remaining state.
        GroupAsItemDatum datum = new GroupAsItemDatum(getContext(), groupDatum,
                getWrappedDatum().copy(fullPath), alias);
        copyTo(datum);
        return datum;
    }

}
