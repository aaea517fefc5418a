/*
 * Models one MQL query as ordered lists of with, parameterized-with, set and select clauses, plus
 * an optional chained array index. Clauses go in only through the add methods. The getters hand
 * back read-only views of the same live lists, so later additions show through views already
 * obtained. addSelectNode keeps every select clause of one query the same kind, map entry or not,
 * and rejects the first mismatch. equals, hashCode and toString cover the clause lists and the
 * array index, but not the root flag.
 */
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.talend.maplang.mql.parser.Messages;
import org.talend.maplang.mql.parser.model.internal.ArrayIndex;

/**
 * Holds the with, set and select clauses of one query in insertion order, plus an optional chain
 * of array indexes. The root query (the query of the script) also holds the parameterized with
 * clauses.
 */
public class QueryNode extends AbstractMqlNode {

    /**
     * Defaults to false, so a query counts as a sub-query until setRoot(true) is called.
     */
    private boolean root;

    /**
     * Null until the first setArrayIndex call, and hasArrayIndex tests exactly this.
     */
    private ArrayIndex arrayIndex;

    private List<ParameterizedWithNode> parameterizedWithNodes = new ArrayList<>();

    private List<WithNode> withNodes = new ArrayList<>();

    private List<SetNode> setNodes = new ArrayList<>();

    private List<SelectNode> selectNodes = new ArrayList<>();

    public void addWithNode(WithNode withNode) {
        withNodes.add(withNode);
    }

    public boolean hasWithNodes() {
        return !withNodes.isEmpty();
    }

    public List<WithNode> getWithNodes() {
        return Collections.unmodifiableList(withNodes);
    }

    /**
     * True for the query of the script, false for a sub-query.
     */
    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public void addParameterizedWithNode(ParameterizedWithNode parameterizedWithNode) {
        parameterizedWithNodes.add(parameterizedWithNode);
    }

    public boolean hasParameterizedWithNodes() {
        return !parameterizedWithNodes.isEmpty();
    }

    public List<ParameterizedWithNode> getParameterizedWithNodes() {
        return Collections.unmodifiableList(parameterizedWithNodes);
    }

    public void addSetNode(SetNode setNode) {
        setNodes.add(setNode);
    }

    public void addSetNode(int index, SetNode setNode) {
        // Inserts at a position instead of appending. ArrayList.add throws
        // IndexOutOfBoundsException unless 0 <= index <= current size, so index 0 puts the clause
        // before all others.
        setNodes.add(index, setNode);
    }

    public boolean hasSetNodes() {
        return !setNodes.isEmpty();
    }

    public List<SetNode> getSetNodes() {
        return Collections.unmodifiableList(setNodes);
    }

    public void addSelectNode(SelectNode selectNode) {
        // The first clause sets the kind for the query. If it is a plain select, adding a
        // map-entry select throws with the first clause's range and leaves the list unchanged.
        if (!selectNodes.isEmpty()) {
            SelectNode firstSelectNode = selectNodes.get(0);
            if (selectNode.isMapEntry() != firstSelectNode.isMapEntry()) {
                throw new MqlModelException(Messages.getMessage("MqlNode.cannotMixSelectAndSelectEntryClauses"), firstSelectNode.getRange());
            }
        }
        selectNodes.add(selectNode);
    }

    public boolean hasSelectNodes() {
        return !selectNodes.isEmpty();
    }

    public boolean hasMultipleSelectNodes() {
        return selectNodes.size() > 1;
    }

    public List<SelectNode> getSelectNodes() {
        return Collections.unmodifiableList(selectNodes);
    }

    public SelectNode getFirstSelectNode() {
        // Throws IndexOutOfBoundsException on a query with no select clause, so check
        // hasSelectNodes first.
        return selectNodes.get(0);
    }

    public boolean hasArrayIndex() {
        return arrayIndex != null;
    }

    public ArrayIndex getArrayIndex() {
        return arrayIndex;
    }

    public void setArrayIndex(int index) {
        // Calls with 2 then 5 create the index from 2, then hand 5 to that same ArrayIndex as its
        // next index. Nothing here ever clears it.
        if (arrayIndex == null) {
            arrayIndex = new ArrayIndex(index);
        } else {
            arrayIndex.setNextArrayIndex(index);
        }
    }

    @Override
    public int hashCode() {
        // The root flag and inherited state are left out, matching equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((arrayIndex == null) ? 0 : arrayIndex.hashCode());
        result = prime * result + parameterizedWithNodes.hashCode();
        result = prime * result + setNodes.hashCode();
        result = prime * result + ((selectNodes == null) ? 0 : selectNodes.hashCode());
        result = prime * result + ((withNodes == null) ? 0 : withNodes.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Does not call super.equals, so two queries that differ only in root or in inherited
        // state compare equal.
        QueryNode other = (QueryNode) obj;
        if (arrayIndex == null) {
            if (other.arrayIndex != null)
                return false;
        } else if (!arrayIndex.equals(other.arrayIndex))
            return false;
        if (!parameterizedWithNodes.equals(other.parameterizedWithNodes) || !setNodes.equals(other.setNodes))
            return false;
        if (selectNodes == null) {
            if (other.selectNodes != null)
                return false;
        } else if (!selectNodes.equals(other.selectNodes))
            return false;
        if (withNodes == null) {
            if (other.withNodes != null)
                return false;
        } else if (!withNodes.equals(other.withNodes))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("QueryNode [");
        if (arrayIndex != null) {
            buf.append("arrayIndex=" + arrayIndex + ", ");
        }
        if (parameterizedWithNodes.size() > 0) {
            buf.append("parameterizedWithNodes=" + parameterizedWithNodes + ", ");
        }
        if (withNodes.size() > 0) {
            buf.append("withNodes=" + withNodes + ", ");
        }
        if (setNodes.size() > 0) {
            buf.append("setNodes=" + setNodes + ", ");
        }
        // Exactly one select prints as the singular selectNode, and none prints selectNodes=[].
        // The other lists are omitted when empty.
        if (selectNodes.size() == 1) {
            buf.append("selectNode=" + selectNodes.get(0) + "]");
        } else {
            buf.append("selectNodes=" + selectNodes + "]");
        }
        return buf.toString();
    }

}
