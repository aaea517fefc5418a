package org.talend.maplang.mql.parser;

import org.talend.maplang.el.parser.ExprLangConstants;

/**
 * Token and lexical-state constants of the DSQL lexer. {@link MapLangLexer} yields exactly the token
 * kinds of the expression language, so the constants are those of {@link ExprLangConstants}: DSQL has
 * no keyword token, its keywords arrive as path tokens and are recognised by their image.
 */
public interface MapLangConstants extends ExprLangConstants {

}
