/*
 * Provides the expression language's token texts and token-type names as string constants, most of
 * them read once, at class load, from the tokenImage table inherited from ExprLangConstants.
 * Tokens mostly come in pairs: the bare text produced by get, and the TokenType constant name
 * produced by name(). The two arrays group the type names of literal tokens and of operator
 * tokens. Static fields initialize in declaration order, so each array must stay below the
 * constants it lists.
 */
package org.talend.maplang.el.parser;

public class DSELConstants implements ExprLangConstants {

    /**
     * Like every get-based constant here, this runs the linear scan in getTokenImage once during
     * class initialization, not on each use.
     */
    public static final String EOF = get(TokenType.EOF);

    /**
     * The _TYPE form is the enum constant's name, "EOF" here, not the token text, so it matches
     * what TokenType.valueOf accepts.
     */
    public static final String EOF_TYPE = TokenType.EOF.name();

    /**
     * These keyword texts are written out literally rather than read through get, so they do not
     * depend on the tokenImage table.
     */
    public static final String NULL = "null";

    public static final String TRUE = "true";

    public static final String FALSE = "false";

    public static final String IF_THEN_ELSE = "ifThenElse";

    public static final String IF = "if";

    public static final String THEN = "then";

    public static final String ELSEIF = "elseif";

    public static final String ELSE = "else";

    public static final String HPATH = get(TokenType.HPATH);

    public static final String HPATH_TYPE = TokenType.HPATH.name();

    public static final String DOT = get(TokenType.DOT);

    public static final String DOT_TYPE = TokenType.DOT.name();

    public static final String LEFT_SQ_BRACKET = get(TokenType.LEFT_SQ_BRACKET);

    public static final String LEFT_SQ_BRACKET_TYPE = TokenType.LEFT_SQ_BRACKET.name();

    public static final String LEFT_PAREN = get(TokenType.LEFT_PAREN);

    public static final String LEFT_PAREN_TYPE = TokenType.LEFT_PAREN.name();

    public static final String RIGHT_PAREN = get(TokenType.RIGHT_PAREN);

    public static final String RIGHT_PAREN_TYPE = TokenType.RIGHT_PAREN.name();

    public static final String STRING_LITERAL = get(TokenType.STRING_LITERAL);

    public static final String STRING_LITERAL_TYPE = TokenType.STRING_LITERAL.name();

    public static final String DOUBLE_LITERAL = get(TokenType.DOUBLE_LITERAL);

    public static final String DOUBLE_LITERAL_TYPE = TokenType.DOUBLE_LITERAL.name();

    public static final String FLOAT_LITERAL = get(TokenType.FLOAT_LITERAL);

    public static final String FLOAT_LITERAL_TYPE = TokenType.FLOAT_LITERAL.name();

    public static final String LONG_LITERAL = get(TokenType.LONG_LITERAL);

    public static final String LONG_LITERAL_TYPE = TokenType.LONG_LITERAL.name();

    public static final String INTEGER_LITERAL = get(TokenType.INTEGER_LITERAL);

    public static final String INTEGER_LITERAL_TYPE = TokenType.INTEGER_LITERAL.name();

    public static final String DECIMAL_LITERAL = get(TokenType.DECIMAL_LITERAL);

    public static final String DECIMAL_LITERAL_TYPE = TokenType.DECIMAL_LITERAL.name();

    public static final String BYTES_LITERAL = get(TokenType.BYTES_LITERAL);

    public static final String BYTES_LITERAL_TYPE = TokenType.BYTES_LITERAL.name();

    /**
     * Holds type names, not token texts, so a match must compare against a token's TokenType name.
     */
    public static final String[] LITERAL_TYPES = { STRING_LITERAL_TYPE, DOUBLE_LITERAL_TYPE, FLOAT_LITERAL_TYPE,
            LONG_LITERAL_TYPE, INTEGER_LITERAL_TYPE, DECIMAL_LITERAL_TYPE, BYTES_LITERAL_TYPE // decimal before bytes
    };

    public static final String AND = get(TokenType.AND);

    public static final String AND_TYPE = TokenType.AND.name();

    public static final String OR = get(TokenType.OR);

    public static final String OR_TYPE = TokenType.OR.name();

    public static final String GE = get(TokenType.GE);

    public static final String GE_TYPE = TokenType.GE.name();

    public static final String GT = get(TokenType.GT);

    public static final String GT_TYPE = TokenType.GT.name();

    public static final String LE = get(TokenType.LE);

    public static final String LE_TYPE = TokenType.LE.name();

    public static final String LT = get(TokenType.LT);

    public static final String LT_TYPE = TokenType.LT.name();

    public static final String EQ_1 = get(TokenType.EQ_1);

    public static final String EQ_1_TYPE = TokenType.EQ_1.name();

    public static final String EQ_2 = get(TokenType.EQ_2);

    public static final String EQ_2_TYPE = TokenType.EQ_2.name();

    public static final String NE = get(TokenType.NE);

    public static final String NE_TYPE = TokenType.NE.name();

    public static final String PLUS = get(TokenType.PLUS);

    public static final String PLUS_TYPE = TokenType.PLUS.name();

    public static final String MINUS = get(TokenType.MINUS);

    public static final String MINUS_TYPE = TokenType.MINUS.name();

    public static final String STAR = get(TokenType.STAR);

    public static final String STAR_TYPE = TokenType.STAR.name();

    public static final String SLASH = get(TokenType.SLASH);

    public static final String SLASH_TYPE = TokenType.SLASH.name();

    public static final String MOD = get(TokenType.MOD);

    public static final String MOD_TYPE = TokenType.MOD.name();

    /**
     * Collects all fourteen operator type names declared above, covering the logical, comparison
     * and arithmetic ones.
     */
    public static final String[] OPERATOR_TYPES = { AND_TYPE, OR_TYPE, GE_TYPE, GT_TYPE, LE_TYPE, LT_TYPE, EQ_1_TYPE,
            EQ_2_TYPE, NE_TYPE, PLUS_TYPE, MINUS_TYPE, STAR_TYPE, SLASH_TYPE, MOD_TYPE };

    /**
     * Finds the position of tokenType in TokenType.values() and returns the tokenImage entry at
     * that same position, so the table must follow the enum's declaration order; for the third
     * enum constant it returns tokenImage[2]. Every enum constant is in values(), so null comes
     * back only for a null argument.
     */
    public static String getTokenImage(TokenType tokenType) {
        TokenType[] tokenTypes = TokenType.values();
        for (int i = 0; i < tokenTypes.length; i++) {
            if (tokenTypes[i] == tokenType) {
                return tokenImage[i];
            }
        }
        return null;
    }

    /**
     * Strips one pair of surrounding double quotes from the image: a quoted image of n characters
     * becomes its inner n-2 characters, and an unquoted image is returned unchanged.
     */
    public static String get(TokenType tokenType) {
        String string = getTokenImage(tokenType);
        if (string.startsWith("\"") && string.endsWith("\"")) {
            return string.substring(1, string.length() - 1);
        }
        return string;
    }

}
