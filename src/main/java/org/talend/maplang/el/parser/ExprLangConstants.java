/*
 * Lists the lexical states and token kinds of the expression grammar, with a printable image per
 * token kind. The order of TokenType matches the order of tokenImage entry by entry, so
 * tokenImage[type.ordinal()] gives the image of any type except INVALID.
 */
package org.talend.maplang.el.parser;

public interface ExprLangConstants {

    /**
     * Two lexer states: ordinary expression text, and the state used while inside a block comment.
     */
    static enum LexicalState {
        MAPLANG, BLOCK_COMMENT_STATE
    }

    /**
     * Lists all token types that are used in the EL grammar.
     *
     */
    static enum TokenType {
        /**
         * EOF through AND (ordinals 0 to 30) are fixed symbols whose tokenImage entry is the
         * quoted literal, e.g. LE at ordinal 23 maps to "<=".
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
        SEMICOLON,
        AT,
        AMP,
        SHARP,
        LT,
        GT,
        LE,
        GE,
        /**
         * EQ_1 is the single "=" and EQ_2 the double "==", per the images at ordinals 25 and 26.
         */
        EQ_1,
        EQ_2,
        NE,
        NOT,
        OR,
        AND,
        DIGIT,
        DIGITS,
        HEX_DIGIT,
        UNICODE_CHARACTER,
        LETTER,
        INTEGER_LITERAL ,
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
         * By position in tokenImage, _TOKEN_53 to _TOKEN_56 map to the space, tab, carriage return
         * and line feed images.
         */
        _TOKEN_53,
        _TOKEN_54,
        _TOKEN_55,
        _TOKEN_56,
        _TOKEN_57,
        _TOKEN_58,
        _TOKEN_59,
        _TOKEN_60,
        _TOKEN_61,

        /**
         * INVALID has ordinal 62, one past the last tokenImage index (61), so indexing tokenImage
         * with it throws ArrayIndexOutOfBoundsException.
         */
        INVALID;
    }

    /**
     * Defines names of terminal tokens.
     */
    public static final String[] tokenImage = {
        "<EOF>",
        "\"/\"",
        "\"-\"",
        "\"*\"",
        "\"+\"",
        "\"%\"",
        "\"(\"",
        "\")\"",
        "\"{\"",
        "\"}\"",
        "\"[\"",
        "\"]\"",
        "\":\"",
        "\",\"",
        "\"_\"",
        "\"$\"",
        "\".\"",
        "\";\"",
        "\"@\"",
        "\"&\"",
        "\"#\"",
        "\"<\"",
        "\">\"",
        "\"<=\"",
        "\">=\"",
        "\"=\"",
        "\"==\"",
        "\"!=\"",
        "\"!\"",
        "\"||\"",
        "\"&&\"",
        "<DIGIT>",
        "<DIGITS>",
        "<HEX_DIGIT>",
        "<UNICODE_CHARACTER>",
        "<LETTER>",
        "<INTEGER_LITERAL>",
        "<LONG_LITERAL>",
        "<DECIMAL_LITERAL>",
        "<DOUBLE_LITERAL>",
        "<FLOAT_LITERAL>",
        "<BYTES_LITERAL>",
        "<AS_DOUBLE>",
        "<AS_FLOAT>",
        "<AS_LONG>",
        "<EXPONENT_PART>",
        "<HEX_NUMERAL>",
        "<STRING_LITERAL>",
        "<VARIABLE>",
        "<HPATH>",
        "<HPATH_STEP>",
        "<HPATH_ARRAY_INDEX>",
        "<STEP>",
        "\" \"",
        "\"\t\"",
        "\"\r\"",
        "\"\n\"",
        "<_TOKEN_57>",
        "<_TOKEN_58>",
        "\"/*\"",
        "\"*/\"",
        "<_TOKEN_61>",
    };
}
