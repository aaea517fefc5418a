package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Record block "{ field = content, let $v = expr, set $w = expr, ... }": its assign, let and set
 * nodes in the written order.
 */
public class BlockNode extends AbstractMqlNode {

    private List<MqlNode> mqlNodes = new ArrayList<>();

    /**
     * @param mqlNode an AssignNode, a LetNode or a SetNode
     */
    public void addMqlNode(MqlNode mqlNode) {
        mqlNodes.add(mqlNode);
    }

    /**
     * Read-only view over the live list.
     */
    public List<MqlNode> getMqlNodes() {
        return Collections.unmodifiableList(mqlNodes);
    }

    @Override
    public int hashCode() {
        return mqlNodes.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        return mqlNodes.equals(((BlockNode) obj).mqlNodes);
    }

    @Override
    public String toString() {
        return "BlockNode " + mqlNodes;
    }

}
