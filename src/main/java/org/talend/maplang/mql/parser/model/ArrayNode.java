package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Array content "[item, item, ...]". Items separated by "union all" have their arrays merged into
 * one array (UNION_ALL), by "union all entry" into one array of map entries (UNION_ALL_ENTRY).
 */
public class ArrayNode extends AbstractMqlNode {

    public enum MergeType {
        /** each item is one element of the array */
        NONE,
        /** the elements of the items that are arrays are put in the array */
        UNION_ALL,
        /** as UNION_ALL, the elements being map entries */
        UNION_ALL_ENTRY
    }

    private MergeType mergeType = MergeType.NONE;

    private List<ArrayItemNode> itemNodes = new ArrayList<>();

    public MergeType getMergeType() {
        return mergeType;
    }

    public void setMergeType(MergeType mergeType) {
        this.mergeType = MqlNode.requireNonNull(mergeType, "mergeType");
    }

    public void addItemNode(ArrayItemNode itemNode) {
        itemNodes.add(itemNode);
    }

    public int getSize() {
        return itemNodes.size();
    }

    public ArrayItemNode getItemNode(int index) {
        return itemNodes.get(index);
    }

    @Override
    public int hashCode() {
        return 31 * itemNodes.hashCode() + mergeType.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ArrayNode other = (ArrayNode) obj;
        return mergeType == other.mergeType && itemNodes.equals(other.itemNodes);
    }

    @Override
    public String toString() {
        return "ArrayNode [mergeType=" + mergeType + ", itemNodes=" + itemNodes + "]";
    }

}
