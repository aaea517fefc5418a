package org.talend.maplang.mql.parser.model;

/**
 * Something that may hold a query.
 */
public interface WithQueryNode {

    boolean hasQueryNode();

    QueryNode getQueryNode();
}
