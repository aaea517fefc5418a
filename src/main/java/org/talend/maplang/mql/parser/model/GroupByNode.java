package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.talend.maplang.el.parser.Location;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.parser.model.internal.WithAlias;

/**
 * GroupBy node
 * 
 *
 */
public class GroupByNode extends AbstractMqlNode implements WithAlias {

    /** group-by keys, in order */
    private List<GroupByKeyNode> groupByKeys = new ArrayList<>();

    /** alias */
    private String alias;

    /** alias range */
    private Range aliasRange;

    /** alias used to designate groups */
    private String groupAs;

    /** range of returned alias name */
    private Range groupAsAliasRange;

    /** having clause (optional) */
    private HavingNode havingNode;

    /** list of let nodes */
    private List<LetNode> letNodes;

    /** list of set clauses */
    private List<SetNode> setNodes;

    /**
     * Get the group-by keys
     * 
     * @return read-only view over the live list of keys
     */
    public List<GroupByKeyNode> getGroupByKeys() {
        return Collections.unmodifiableList(groupByKeys);
    }

    public void addGroupByKey(GroupByKeyNode groupByKey) {
        groupByKeys.add(MqlNode.requireNonNull(groupByKey, "groupByKey"));
    }

    @Override
    public String getAlias() {
        return alias;
    }

    /**
     * Return alias range
     * 
     * @return
     */
    public Range getAliasRange() {
        return aliasRange;
    }

    /**
     * Do this node defines an alias ?
     * 
     * @return true
     *            for an alias
     */
    @Override
    public boolean hasAlias() {
        return alias != null;
    }

    @Override
    public void setAlias(String alias) {
        // No range is recorded here. setAliasRange must also be called, or getHighestEndLocation
        // fails with a NullPointerException while an alias is set.
        this.alias = alias;
    }

    public void setAliasRange(Range range) {
        this.aliasRange = range;
    }

    /**
     * Returns true if this group by uses return mode
     * 
     * @return <code>true</code> if this group by uses return mode
     */
    public boolean hasGroupAs() {
        // Return mode is marked only by a non-null group-as alias.
        return this.groupAs != null;
    }

    /**
     * Returns alias used to designate groups
     * 
     * @return
     */
    public String getGroupAs() {
        return this.groupAs;
    }

    public Range getGroupAsAliasRange() {
        return groupAsAliasRange;
    }

    /**
     * As with the alias, the range is kept apart and must be set through setGroupAsAliasRange.
     */
    public void setGroupAs(String groupAs) {
        this.groupAs = groupAs;
    }

    public void setGroupAsAliasRange(Range range) {
        groupAsAliasRange = range;
    }

    /**
     * Do this node defines a having clause ?
     * 
     * @return true
     *            if a having clause is defined
     */
    public boolean hasHavingNode() {
        return havingNode != null;
    }

    /**
     * Return having node
     * 
     * @return having node
     */
    public HavingNode getHavingNode() {
        return havingNode;
    }

    public void setHavingNode(HavingNode havingNode) {
        // Null is accepted here and clears the having clause.
        this.havingNode = havingNode;
    }

    /**
     * Do this node defines a let clause ?
     * 
     * @return true
     *            if let clause is defined
     */
    public boolean hasLetNodes() {
        // A list that was never created and one created empty both count as absent.
        return letNodes != null && !letNodes.isEmpty();
    }

    public void addLetNode(LetNode letNode) {
        checkLetNodes();
        letNodes.add(letNode);
    }

    /**
     * Make sure let nodes list is defined
     */
    private void checkLetNodes() {
        // Created lazily. The getter calls this too, so reading alone leaves an empty list in
        // place.
        if (letNodes == null) {
            letNodes = new ArrayList<>();
        }
    }

    /**
     * Return list of let nodes
     * 
     * @return list of let nodes
     */
    public List<LetNode> getLetNodes() {
        checkLetNodes();
        // Read-only view over the live list: later adds show through it, but adding must go
        // through addLetNode.
        return Collections.unmodifiableList(letNodes);
    }

    /**
     * Do this node defines set clauses ?
     * 
     * @return true
     *            if set clauses are defined
     */
    public boolean hasSetNodes() {
        return setNodes != null && !setNodes.isEmpty();
    }

    public void addSetNode(SetNode setNode) {
        checkSetNodes();
        setNodes.add(setNode);
    }

    /**
     * Make sure set nodes list is defined
     */
    private void checkSetNodes() {
        if (setNodes == null) {
            setNodes = new ArrayList<>();
        }
    }

    /**
     * Return list of set nodes
     * 
     * @return list of set nodes
     */
    public List<SetNode> getSetNodes() {
        checkSetNodes();
        // Read-only view over the live list. Adding goes through addSetNode.
        return Collections.unmodifiableList(setNodes);
    }

    /**
     * Get locations corresponding to the last terminal node
     * 
     * @return location
     */
    public Location getHighestEndLocation() {
        // having node
        if (hasHavingNode()) {
            // A having clause ends the node outright, and let, set and alias positions are not
            // consulted.
            return getHavingNode().getELNode()
                .getFullRange()
                .getEndLocation();
        }

        Location endLoc = null;

        // let nodes
        if (hasLetNodes()) {
            endLoc = getLetHighestEndLocation(getLetNodes());
        }

        // set nodes: the later of the let and set ends is kept
        if (hasSetNodes()) {
            Location setEndLoc = getSetHighestEndLocation(getSetNodes());
            endLoc = endLoc == null || (setEndLoc != null && setEndLoc.compareTo(endLoc) > 0) ? setEndLoc : endLoc;
        }

        // The aliases are tried only when neither list gave a location.
        if (endLoc != null) {
            return endLoc;
        }

        // group as
        if (hasGroupAs()) {
            // The group-as alias is tried before the plain alias, and each needs its range set
            // alongside the name.
            return getGroupAsAliasRange().getEndLocation();
        }

        // alias
        if (hasAlias()) {
            return getAliasRange().getEndLocation();
        }

        // last key
        GroupByKeyNode lastKey = groupByKeys.get(groupByKeys.size() - 1);
        return lastKey.hasGroupByAlias() ? lastKey.getAliasRange().getEndLocation()
            : lastKey.getELNode().getFullRange().getEndLocation();
    }

    /**
     * Returns the latest end among the set expressions. Null ends are skipped, and an empty list
     * or all-null ends give null. For example, ends ordered 3, 9, 5 give the one at 9.
     */
    private Location getSetHighestEndLocation(List<SetNode> setNodes) {
        Location endLoc = null;
        for (SetNode setNode : setNodes) {
            Location setEndLoc = setNode.getELNode()
                .getFullRange()
                .getEndLocation();
            // On a tie compareTo is 0, so the later node's location is kept.
            endLoc = endLoc == null ? setEndLoc
                : setEndLoc == null ? endLoc : endLoc.compareTo(setEndLoc) > 0 ? endLoc : setEndLoc;
        }
        return endLoc;
    }

    /**
     * Same scan as for set nodes, applied to the let expressions.
     */
    private Location getLetHighestEndLocation(List<LetNode> letNodes) {
        Location endLoc = null;
        for (LetNode letNode : letNodes) {
            Location letEndLoc = letNode.getELNode()
                .getFullRange()
                .getEndLocation();
            endLoc = endLoc == null ? letEndLoc
                : letEndLoc == null ? endLoc : endLoc.compareTo(letEndLoc) > 0 ? endLoc : letEndLoc;
        }
        return endLoc;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Ranges take no part in hashing or equality, so the same clause parsed at another
        // position compares equal.
        result = prime * result + ((alias == null) ? 0 : alias.hashCode());
        result = prime * result + groupByKeys.hashCode();
        result = prime * result + ((groupAs == null) ? 0 : groupAs.hashCode());
        result = prime * result + ((havingNode == null) ? 0 : havingNode.hashCode());
        result = prime * result + ((letNodes == null) ? 0 : letNodes.hashCode());
        result = prime * result + ((setNodes == null) ? 0 : setNodes.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // instanceof lets a subclass instance equal a GroupByNode with the same fields.
        if (!(obj instanceof GroupByNode)) {
            return false;
        }
        GroupByNode other = (GroupByNode) obj;
        if (alias == null) {
            if (other.alias != null) {
                return false;
            }
        } else if (!alias.equals(other.alias)) {
            return false;
        }
        if (!groupByKeys.equals(other.groupByKeys)) {
            return false;
        }
        if (groupAs == null) {
            if (other.groupAs != null) {
                return false;
            }
        } else if (!groupAs.equals(other.groupAs)) {
            return false;
        }
        if (havingNode == null) {
            if (other.havingNode != null) {
                return false;
            }
        } else if (!havingNode.equals(other.havingNode)) {
            return false;
        }
        if (letNodes == null) {
            if (other.letNodes != null) {
                return false;
            }
        } else if (!letNodes.equals(other.letNodes)) {
            return false;
        }
        if (setNodes == null) {
            if (other.setNodes != null) {
                return false;
            }
        } else if (!setNodes.equals(other.setNodes)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("GroupByNode [groupByKeys=").append(groupByKeys);
        if (alias != null) {
            buf.append(", alias=").append(alias);
        }
        if (groupAs != null) {
            buf.append(", groupAs=").append(groupAs);
        }
        if (letNodes != null && !letNodes.isEmpty()) {
            // A one-element list prints under the singular key, with the element alone rather than
            // a bracketed list.
            if (letNodes.size() == 1) {
                buf.append(", letNode=")
                    .append(letNodes.get(0));
            } else {
                buf.append(", letNodes=")
                    .append(letNodes);
            }
        }
        if (setNodes != null && !setNodes.isEmpty()) {
            if (setNodes.size() == 1) {
                buf.append(", setNode=")
                    .append(setNodes.get(0));
            } else {
                buf.append(", setNodes=")
                    .append(setNodes);
            }
        }
        if (havingNode != null) {
            buf.append(", havingNode=")
                .append(havingNode);
        }
        buf.append("]");
        return buf.toString();
    }

}
