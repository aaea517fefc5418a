package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * A model node holding one expression.
 */
public interface WithELNode {

    ELNode getELNode();

    void setELNode(ELNode elNode);
}
