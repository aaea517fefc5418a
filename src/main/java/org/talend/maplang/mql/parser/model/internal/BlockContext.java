package org.talend.maplang.mql.parser.model.internal;

import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.BlockNode;

/**
 * Receives assign content given by a record block or an array.
 */
public interface BlockContext {

    void setBlockNode(BlockNode blockNode);

    boolean hasBlockNode();

    BlockNode getBlockNode();

    void setArrayNode(ArrayNode arrayNode);
}
