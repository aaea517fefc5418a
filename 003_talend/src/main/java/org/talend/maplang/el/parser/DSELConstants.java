/*
 * Exposes the expression language's token texts and token-kind names as string constants, plus a
 * few keyword strings and arrays that group the literal and operator kinds. Each token constant
 * comes in a pair: the bare text, taken from tokenImage through get, and the TokenType constant
 * name with the _TYPE suffix. get relies on getTokenImage, which finds an image by the position of
 * the kind in TokenType.values(), so it depends on tokenImage listing images in the same order as
 * the enum. Static fields are set in declaration order, and Java rejects a forward reference in a
 * static initializer, so each array must stay below the fields it lists.
 */
package org.talend.maplang.el.parser;

public class DSELConstants implements ExprLangConstants {
    /**
     * get strips quotes only from quoted images, so EOF keeps its angle-bracket image "<EOF>",
     * while EOF_TYPE is the name "EOF".
     */
    public static final String EOF = get(TokenType.EOF);
    public static final String EOF_TYPE = ExprLangConstants.TokenType.EOF.name();
    /**
     * These keyword strings are plain literals that are not read from tokenImage; TokenType has no
     * kinds for them.
     */
    public static final String NULL = "null";
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    public static final String IF_THEN_ELSE = "ifThenElse";
    public static final String IF = "if";
    public static final String THEN = "then";
    public static final String ELSEIF = "elseif";
    public static final String ELSE = "else";

    /**
     * The HPATH image is unquoted, so this holds "<HPATH>", the token class name, not text that
     * could appear in an expression.
     */
    public static final String HPATH = get(TokenType.HPATH);
    public static final String HPATH_TYPE = ExprLangConstants.TokenType.HPATH.name();

    /**
     * The image "\".\"" loses its quotes here, giving ".".
     */
    public static final String DOT = get(TokenType.DOT);
    public static final String DOT_TYPE = ExprLangConstants.TokenType.DOT.name();

    public static final String LEFT_SQ_BRACKET = get(TokenType.LEFT_SQ_BRACKET);
    public static final String LEFT_SQ_BRACKET_TYPE = ExprLangConstants.TokenType.LEFT_SQ_BRACKET.name();

    public static final String STRING_LITERAL = get(TokenType.STRING_LITERAL);
    public static final String STRING_LITERAL_TYPE = ExprLangConstants.TokenType.STRING_LITERAL.name();

    public static final String DOUBLE_LITERAL = get(TokenType.DOUBLE_LITERAL);
    public static final String DOUBLE_LITERAL_TYPE = ExprLangConstants.TokenType.DOUBLE_LITERAL.name();

    public static final String FLOAT_LITERAL = get(TokenType.FLOAT_LITERAL);
    public static final String FLOAT_LITERAL_TYPE = ExprLangConstants.TokenType.FLOAT_LITERAL.name();

    public static final String LONG_LITERAL = get(TokenType.LONG_LITERAL);
    public static final String LONG_LITERAL_TYPE = ExprLangConstants.TokenType.LONG_LITERAL.name();

    public static final String INTEGER_LITERAL = get(TokenType.INTEGER_LITERAL);
    public static final String INTEGER_LITERAL_TYPE = ExprLangConstants.TokenType.INTEGER_LITERAL.name();

    public static final String DECIMAL_LITERAL = get(TokenType.DECIMAL_LITERAL);
    public static final String DECIMAL_LITERAL_TYPE = ExprLangConstants.TokenType.DECIMAL_LITERAL.name();

    public static final String BYTES_LITERAL = get(TokenType.BYTES_LITERAL);
    public static final String BYTES_LITERAL_TYPE = ExprLangConstants.TokenType.BYTES_LITERAL.name();

    /**
     * Holds enum names such as "STRING_LITERAL", not images, so entries compare against a token
     * kind's name(), not its text.
     */
    public static final String[] LITERAL_TYPES = {
            STRING_LITERAL_TYPE,
            DOUBLE_LITERAL_TYPE,
            FLOAT_LITERAL_TYPE,
            LONG_LITERAL_TYPE,
            INTEGER_LITERAL_TYPE,
            DECIMAL_LITERAL_TYPE,
            BYTES_LITERAL_TYPE
    };

    public static final String AND = get(TokenType.AND);
    public static final String AND_TYPE = ExprLangConstants.TokenType.AND.name();

    public static final String OR = get(TokenType.OR);
    public static final String OR_TYPE = ExprLangConstants.TokenType.OR.name();

    public static final String GE = get(TokenType.GE);
    public static final String GE_TYPE = ExprLangConstants.TokenType.GE.name();

    public static final String GT = get(TokenType.GT);
    public static final String GT_TYPE = ExprLangConstants.TokenType.GT.name();

    public static final String LE = get(TokenType.LE);
    public static final String LE_TYPE = ExprLangConstants.TokenType.LE.name();

    public static final String LT = get(TokenType.LT);
    public static final String LT_TYPE = ExprLangConstants.TokenType.LT.name();

    /**
     * EQ_1 is the single "=" and EQ_2 the double "==", kept as two separate kinds.
     */
    public static final String EQ_1 = get(TokenType.EQ_1);
    public static final String EQ_1_TYPE = ExprLangConstants.TokenType.EQ_1.name();

    public static final String EQ_2 = get(TokenType.EQ_2);
    public static final String EQ_2_TYPE = ExprLangConstants.TokenType.EQ_2.name();

    public static final String NE = get(TokenType.NE);
    public static final String NE_TYPE = ExprLangConstants.TokenType.NE.name();

    public static final String PLUS = get(TokenType.PLUS);
    public static final String PLUS_TYPE = ExprLangConstants.TokenType.PLUS.name();

    public static final String MINUS = get(TokenType.MINUS);
    public static final String MINUS_TYPE = ExprLangConstants.TokenType.MINUS.name();

    public static final String STAR = get(TokenType.STAR);
    public static final String STAR_TYPE = ExprLangConstants.TokenType.STAR.name();

    public static final String SLASH = get(TokenType.SLASH);
    public static final String SLASH_TYPE = ExprLangConstants.TokenType.SLASH.name();

    public static final String MOD = get(TokenType.MOD);
    public static final String MOD_TYPE = ExprLangConstants.TokenType.MOD.name();


    /**
     * Like LITERAL_TYPES, this lists kind names; NOT is not among them, nor are the bracket and
     * punctuation kinds.
     */
    public static final String[] OPERATOR_TYPES = {
            AND_TYPE,
            OR_TYPE,
            GE_TYPE,
            GT_TYPE,
            LE_TYPE,
            LT_TYPE,
            EQ_1_TYPE,
            EQ_2_TYPE,
            NE_TYPE,
            PLUS_TYPE,
            MINUS_TYPE,
            STAR_TYPE,
            SLASH_TYPE,
            MOD_TYPE
    };

    /**
     * Scans TokenType.values() and returns the tokenImage entry at the same position. A null
     * tokenType matches no constant and gives null.
     */
    public static String getTokenImage(final TokenType tokenType) {
        final TokenType[] tokenTypes = TokenType.values();
        for (int i = 0; i < tokenTypes.length; i++) {
            if (tokenTypes[i] == tokenType) {
                return tokenImage[i];
            }
        }
        return null;
    }

    /**
     * Removes one pair of surrounding double quotes when both ends have one: "\"<=\"" becomes
     * "<=", while "<STRING_LITERAL>" is returned unchanged. It calls startsWith on the image
     * directly, so the kind must have an image.
     */
    public static String get(final TokenType tokenType) {
        final String image = getTokenImage(tokenType);
        if (image.startsWith("\"") && image.endsWith("\"")) {
            return image.substring(1, image.length() - 1);
        }
        return image;
    }
}
