/*
 * Enumerates the kinds of node in an expression-language parse tree, grouped as blocks, literals
 * and paths, binary and unary operators, function calls, control structures and an extension kind.
 * A static helper tests whether a kind belongs to a given set.
 */
package org.talend.maplang.el.parser.model;

public enum ELNodeType {
    //Commons
    NONE,

    //Blocks
    ROOT,
    EXPR_BLOCK,

    //Literals
    STRING_LITERAL,
    BOOLEAN_LITERAL,
    DOUBLE_LITERAL,
    FLOAT_LITERAL,
    LONG_LITERAL,
    INTEGER_LITERAL,
    DECIMAL_LITERAL,
    BYTES_LITERAL,
    NULL_LITERAL,
    ARRAY,
    HPATH,
    VARIABLE,

    //Operations
    OR,
    AND,
    EQUAL,
    NOT_EQUAL,
    GREATER_THAN,
    GREATER_OR_EQUAL,
    LOWER_THAN,
    LOWER_OR_EQUAL,
    PLUS,
    MINUS,
    MULTIPLY,
    DIVIDE,
    MODULO,
    NOT,

    //False operations
    FUNCTION_CALL,

    //Special
    IF_THEN_ELSE,
    CONDITION,
    THEN,
    ELSE,
    SWITCH,
    CASE,
    DEFAULT,
    ASSIGN,

    //Nodes of languages built on the expression language
    EXTERNAL;

    /**
     * Scans the varargs in order and compares by identity. An empty list returns false. Passing a
     * null array throws a NullPointerException.
     */
    public static boolean isOneOfType(ELNodeType type, ELNodeType... expectedTypes) {
        for (ELNodeType expectedType : expectedTypes) {
            if (expectedType == type) {
                return true;
            }
        }
        return false;
    }

}
