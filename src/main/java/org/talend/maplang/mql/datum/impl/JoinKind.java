/*
 * Names the two join kinds; only LEFT_OUTER lets a join accept failed paths.
 */
package org.talend.maplang.mql.datum.impl;

public enum JoinKind {
    INNER, LEFT_OUTER
}
