package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * A key of a group by: its expression and the optional alias the groups know it by.
 */
public interface GroupByKey {

    ELNode getGroupByExprNode();

    boolean hasGroupByAlias();

    String getGroupByAlias();
}
