package org.talend.maplang.mql.datum.json.impl.parser;

/**
 * Token kinds and lexical states of the JSON lexer. The ordinal of a token type is the kind number
 * the lexer produces, so the order must not change.
 */
public interface JSONConstants {

    static enum LexicalState {
        MAPLANG
    }

    static enum TokenType {
        EOF,
        SLASH,
        MINUS,
        STAR,
        PLUS,
        MOD,
        LEFT_PAREN,
        RIGHT_PAREN,
        LEFT_CURLY_BRACKET,
        RIGHT_CURLY_BRACKET,
        LEFT_SQ_BRACKET,
        RIGHT_SQ_BRACKET,
        COLON,
        COMMA,
        _TOKEN_14,
        _TOKEN_15,
        DOT,
        SEMICOLON,
        _TOKEN_18,
        AMP,
        SHARP,
        LT,
        GT,
        LE,
        GE,
        EQ_1,
        EQ_2,
        NE,
        NOT,
        OR,
        AND,
        _TOKEN_31,
        _TOKEN_32,
        _TOKEN_33,
        _TOKEN_34,
        _TOKEN_35,
        _TOKEN_36,
        _TOKEN_37,
        _TOKEN_38,
        _TOKEN_39,
        _TOKEN_40,
        _TOKEN_41,
        _TOKEN_42,
        _TOKEN_43,
        INTEGER,
        DECIMAL,
        TRUE,
        FALSE,
        NULL,
        _TOKEN_49,
        _TOKEN_50,
        EMPTY_SINGLE_QUOTED_STRING,
        EMPTY_DOUBLE_QUOTED_STRING,
        _TOKEN_53,
        _TOKEN_54,
        SINGLE_QUOTED_STRING,
        DOUBLE_QUOTED_STRING,
        UNQUOTED_STRING,

        /**
         * Type of the tokens made of characters that start no token.
         */
        INVALID;
    }
}
