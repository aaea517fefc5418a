package org.talend.maplang.mql.parser.model;

/**
 * Kind of a conditional branch of assign content: "if (c) ..." or "else if (c) ...". The else
 * content has no condition and no branch of its own.
 */
public enum ConditionType {
    IF,
    ELSE_IF
}
