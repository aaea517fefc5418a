package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.talend.maplang.el.parser.Location;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.model.internal.WithAlias;
import org.talend.maplang.mql.parser.model.internal.WithIndexVariable;

/**
 * Base class for foreach/join
 * 
 *
 */
public abstract class IterationNode extends AbstractMqlNode implements WithAlias, WithIndexVariable {

    /** {@code true} if source is expression */
    private boolean sourceFromExprNode;

    /** source hPath */
    private String sourceHPath;

    /** expression node */
    private ELNode sourceNode;

    /** hPath source range */
    private Range sourceHPathRange;

    /** input alias */
    private String alias;

    /** alias range */
    private Range aliasRange;

    /** index variable name */
    private String indexVariable;

    /** range of index variable */
    private Range indexVariableRange;

    /** list of let nodes */
    private List<LetNode> letNodes;

    /** list of set nodes */
    private List<SetNode> setNodes;

    /** where clause (optional) */
    private WhereNode whereNode;

    /**
     * Get source node path
     * 
     * @return source node path
     */
    public String getSourceHPath() {
        return sourceHPath;
    }

    /**
     * Does this node have a source hPath ?
     * 
     * @return <code>true</code> if this node has a source hPath
     */
    public boolean hasSourceHPath() {
        return sourceHPath != null;
    }

    /**
     * @param path
     *            the source path to set
     */
    public void setSourceHPath(String path) {
        // Clearing the flag makes toString print the path form.
        sourceFromExprNode = false;
        sourceHPath = path;
        // The path is also wrapped as ROOT holding HPATH, so getSourceNode is non-null on both
        // setter routes.
        sourceNode = buildSourceNode(path);
    }

    /**
     * Build source node from source hPath
     * 
     * @param path
     *            source hPath
     * @return source node
     */
    protected ELNode buildSourceNode(String path) {
        // Protected so subclasses can build another wrapper. setSourceHPath stores whatever it
        // returns.
        ELNode rootNode = new ELNode(ELNodeType.ROOT);
        ELNode pathNode = new ELNode(ELNodeType.HPATH, path);
        rootNode.addChild(pathNode);
        return rootNode;
    }

    /**
     * Return source expression node
     * 
     * @return sourceNode
     */
    public ELNode getSourceNode() {
        return sourceNode;
    }

    /**
     * Get source from a general expression ?
     * 
     * @return true if using an expression
     */
    public boolean hasExpressionSourceNode() {
        // True only for an expression source that is not a single path or variable, because
        // setSourceNode fills sourceHPath in that case.
        return sourceNode != null && sourceHPath == null;
    }

    /**
     * Set source expression
     * 
     * @param sourceNode
     */
    public void setSourceNode(ELNode sourceNode) {
        // A null expression throws NullPointerException.
        this.sourceFromExprNode = true;
        this.sourceNode = sourceNode;
        // A lone HPATH or VARIABLE child is promoted to sourceHPath with its own range.
        // hasSourceHPath is then true even though the source came from an expression.
        if (sourceNode.hasSingleChild()) {
            ELNode node = sourceNode.getChild(0);
            if (node.getType() == ELNodeType.HPATH || node.getType() == ELNodeType.VARIABLE) {
                sourceHPath = node.getImage();
                sourceHPathRange = node.getRange();
            }
        }
    }

    /**
     * Get alias
     * 
     * @return alias
     */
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

    /**
     * @param alias
     *            the alias to set
     */
    @Override
    public void setAlias(String alias) {
        // No range is recorded here. It must be set with setAliasRange.
        this.alias = alias;
    }

    public void setAliasRange(Range range) {
        this.aliasRange = range;
    }

    @Override
    public boolean hasIndexVariable() {
        return indexVariable != null;
    }

    @Override
    public String getIndexVariable() {
        return indexVariable;
    }

    /**
     * Return index variable range
     * 
     * @return index variable range
     */
    public Range getIndexVariableRange() {
        return indexVariableRange;
    }

    @Override
    public void setIndexVariable(String indexVariable) {
        this.indexVariable = indexVariable;
    }

    public void setIndexVariableRange(Range range) {
        indexVariableRange = range;
    }

    /**
     * Do this iteration have a where clause ?
     * 
     * @return true if a where clause is available
     */
    public boolean hasWhereNode() {
        return whereNode != null;
    }

    /**
     * Get whereNode
     * 
     * @return whereNode
     */
    public WhereNode getWhereNode() {
        return whereNode;
    }

    public void setWhereNode(WhereNode whereNode) {
        // Null is refused, so a where clause cannot be removed once set.
        this.whereNode = MqlNode.requireNonNull(whereNode, "whereNode");
    }

    /**
     * Do this iteration have let clauses ?
     * 
     * @return true
     *            if let clauses are defined
     */
    public boolean hasLetNodes() {
        // A list never created and one created empty both count as absent.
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
        // Created lazily. getLetNodes calls this too, so reading alone leaves an empty list in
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
        // Read-only view over the live list. Adding must go through addLetNode.
        return Collections.unmodifiableList(letNodes);
    }

    /**
     * Do this iteration have set clauses ?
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
        // Read-only view over the live list. Adding must go through addSetNode.
        return Collections.unmodifiableList(setNodes);
    }

    /**
     * Get range of hPath
     * 
     * @return hPath range or source node full range
     */
    public Range getSourceHPathRange() {
        // Falls back to the full range of the source expression, and gives null only when no
        // source was set.
        return sourceHPathRange != null ? sourceHPathRange
            : sourceNode != null ? sourceNode.getFullRange() : null;
    }

    /**
     * Returns the latest end among the set expressions. Null ends are skipped, and an empty list
     * gives null. For example, ends ordered 2, 8, 4 give the one at 8. Ties keep the later node.
     */
    protected Location getSetHighestEndLocation(List<SetNode> setNodes) {
        Location endLoc = null;
        for (SetNode setNode : setNodes) {
            Location setEndLoc = setNode.getELNode()
                .getFullRange()
                .getEndLocation();
            endLoc = endLoc == null ? setEndLoc
                : setEndLoc == null ? endLoc : endLoc.compareTo(setEndLoc) > 0 ? endLoc : setEndLoc;
        }
        return endLoc;
    }

    /**
     * Same scan as for set nodes, applied to the let expressions. Subclasses use both to find
     * where the clause ends.
     */
    protected Location getLetHighestEndLocation(List<LetNode> letNodes) {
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
        result = prime * result + ((alias == null) ? 0 : alias.hashCode());
        result = prime * result + ((indexVariable == null) ? 0 : indexVariable.hashCode());
        result = prime * result + ((letNodes == null) ? 0 : letNodes.hashCode());
        result = prime * result + ((setNodes == null) ? 0 : setNodes.hashCode());
        result = prime * result + ((sourceHPath == null) ? 0 : sourceHPath.hashCode());
        result = prime * result + ((sourceHPathRange == null) ? 0 : sourceHPathRange.hashCode());
        result = prime * result + ((sourceNode == null) ? 0 : sourceNode.hashCode());
        result = prime * result + ((whereNode == null) ? 0 : whereNode.hashCode());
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
        // Exact class match, so a JoinNode never equals another IterationNode subclass that has
        // the same fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        IterationNode other = (IterationNode) obj;
        // Alias and index-variable ranges take no part in equality.
        if (alias == null) {
            if (other.alias != null) {
                return false;
            }
        } else if (!alias.equals(other.alias)) {
            return false;
        }
        if (indexVariable == null) {
            if (other.indexVariable != null) {
                return false;
            }
        } else if (!indexVariable.equals(other.indexVariable)) {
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
        if (sourceHPath == null) {
            if (other.sourceHPath != null) {
                return false;
            }
        } else if (!sourceHPath.equals(other.sourceHPath)) {
            return false;
        }
        if (sourceNode == null) {
            if (other.sourceNode != null) {
                return false;
            }
        } else if (!sourceNode.equals(other.sourceNode)) {
            return false;
        }
        if (whereNode == null) {
            if (other.whereNode != null) {
                return false;
            }
        } else if (!whereNode.equals(other.whereNode)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        // The flag, not hasSourceHPath, picks the form, so an expression source prints as its node
        // even when a path was promoted from it.
        if (sourceFromExprNode) {
            buf.append("sourceNode=").append(sourceNode);
        } else {
            buf.append("sourceHPath=").append(sourceHPath);
        }
        if (alias != null) {
            buf.append(", alias=").append(alias);
        }
        if (indexVariable != null) {
            buf.append(", indexVariable=").append(indexVariable);
        }
        if (whereNode != null) {
            buf.append(", whereNode=")
                .append(whereNode);
        }
        // A one-element list prints under the singular key, with the element alone.
        if (letNodes != null && !letNodes.isEmpty()) {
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

        return buf.toString();
    }

}
