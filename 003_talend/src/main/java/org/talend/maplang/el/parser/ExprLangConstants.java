/*
 * Defines the token kinds of the expression-language lexer and their printable images. tokenImage
 * is indexed by a kind's position in TokenType, so the two lists must change together, and
 * DSELConstants reads images by that position. Quoted entries give a token's literal text, while
 * entries in angle brackets name token classes that have no fixed text.
 */
package org.talend.maplang.el.parser;

public interface ExprLangConstants {

    /**
     * Literal token values.
     */
    String[] tokenImage = {"<EOF>", "\"/\"", "\"-\"", "\"*\"", "\"+\"", "\"%\"", "\"(\"",
            "\")\"", "\"{\"", "\"}\"", "\"[\"", "\"]\"", "\":\"", "\",\"", "\"_\"",
            "\"$\"", "\".\"", "\"..\"", "\";\"", "\"@\"", "\"&\"", "\"#\"", "\"<\"", "\">\"",
            "\"<=\"", "\">=\"", "\"=\"", "\"==\"", "\"!=\"", "\"!\"", "\"||\"", "\"&&\"", "<DIGIT>",
            "<DIGITS>", "<HEX_DIGIT>", "<UNICODE_CHARACTER>", "<LETTER>", "<INTEGER_LITERAL>",
            "<LONG_LITERAL>", "<DECIMAL_LITERAL>", "<DOUBLE_LITERAL>", "<FLOAT_LITERAL>",
            "<BYTES_LITERAL>", "<AS_DOUBLE>", "<AS_FLOAT>", "<AS_LONG>", "<EXPONENT_PART>",
            "<HEX_NUMERAL>", "<STRING_LITERAL>", "<VARIABLE>", "<HPATH>", "<HPATH_STEP>", "<HPATH_ARRAY_INDEX>",
            "<STEP>", "\" \"", "\"\t\"", "\"\r\"", "\"\n\"", "<_TOKEN_58>",
            "<_TOKEN_59>", "\"/*\"", "\"*/\"", "<_TOKEN_62>",
    };

    /**
     * Token kinds, in the same order as {@link #tokenImage}.
     */
    enum TokenType {
        /**
         * EOF must stay first so that it lines up with "<EOF>" at index 0.
         */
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
        LOW_DASH,
        DOLLAR,
        DOT,
        DOT_DOT,
        SEMICOLON,
        AT,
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
        /**
         * The kinds from DIGIT to STEP have angle-bracket images, so DSELConstants.get returns
         * those names rather than source text.
         */
        DIGIT,
        DIGITS,
        HEX_DIGIT,
        UNICODE_CHARACTER,
        LETTER,
        INTEGER_LITERAL,
        LONG_LITERAL,
        DECIMAL_LITERAL,
        DOUBLE_LITERAL,
        FLOAT_LITERAL,
        BYTES_LITERAL,
        AS_DOUBLE,
        AS_FLOAT,
        AS_LONG,
        EXPONENT_PART,
        HEX_NUMERAL,
        STRING_LITERAL,
        VARIABLE,
        HPATH,
        HPATH_STEP,
        HPATH_ARRAY_INDEX,
        STEP,
        /**
         * These numbered kinds line up with the whitespace, comment-marker and other images at the
         * same positions; for example, _TOKEN_54 matches the space image.
         */
        _TOKEN_54, _TOKEN_55, _TOKEN_56, _TOKEN_57, _TOKEN_58, _TOKEN_59,
        _TOKEN_60, _TOKEN_61, _TOKEN_62, INVALID;
    }

    enum LexicalState {MAPLANG, BLOCK_COMMENT_STATE}
}
