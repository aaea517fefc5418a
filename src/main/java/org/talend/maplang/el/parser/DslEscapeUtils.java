package org.talend.maplang.el.parser;

public class DslEscapeUtils {

    public static final int ESCAPED_UNICODE_CHAR_LENGTH = 5;

    public static final String ALPHANUMERIC_CHARACTERS = "abcdefghijklmnopqrstuvwxyz" //$NON-NLS-1$
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" //$NON-NLS-1$
            + "0123456789"; //$NON-NLS-1$

    public static final String SUPPORTED_CHARACTERS_IN_HPATH = ALPHANUMERIC_CHARACTERS
            + "_$@#"; //$NON-NLS-1$

    /**
     * Includes CR, LF, tab and space so escape() leaves layout untouched, and the backslash and
     * both quote characters so string literals stay intact.
     */
    public static final String SUPPORTED_CHARACTERS_IN_DSQL_SCRIPT = ALPHANUMERIC_CHARACTERS
            + "_$@#" // $NON-NLS-1$ //$NON-NLS-2$
            + "/-*+%" // $NON-NLS-1$ //$NON-NLS-2$
            + "(){}[]" // $NON-NLS-1$ //$NON-NLS-2$
            + ":,.;" // $NON-NLS-1$ //$NON-NLS-2$
            + "&<>"   // $NON-NLS-1$ //$NON-NLS-2$
            + "=!|" // $NON-NLS-1$ //$NON-NLS-2$
            + "\\'\"" // $NON-NLS-1$ //$NON-NLS-2$
            + '\r' + '\n' + '\t' + ' ';

    public static final char BACK_SLASH = '\\'; //$NON-NLS-1$

    public static final char BACK_TICK = '`'; //$NON-NLS-1$

    public static final char NEW_LINE_CHAR = '\n'; //$NON-NLS-1$

    public static final String ESCAPE_CHAR = "\\u"; //$NON-NLS-1$

    public static final char SLASH = '/'; //$NON-NLS-1$

    public static final char STAR = '*'; //$NON-NLS-1$

    public static final char SINGLE_QUOTE = '\''; //$NON-NLS-1$

    public static final char DOUBLE_QUOTE = '"'; //$NON-NLS-1$

    /**
     * Checks if passed string is already escaped (the easy way).
     *
     * @param value the field name
     * @return <code>true</code> if a string contains escaped sequence, <code>false</code> otherwise.
     */
    public static boolean isEscaped(String value) {
        return value.indexOf(ESCAPE_CHAR) >= 0;
    }

    /**
     * Escapes any unsupported characters in the string. Each character that is not supported in a field path
     * is replaced by its UNICODE code using format \uFFFF (see {@link DslEscapeUtils#toUnicode(char)}).
     *
     * @param value the string being escaped
     * @return the escaped string
     */
    public static String escapeFieldName(String value) {
        StringBuilder buf = new StringBuilder();
        int length = value.length();
        for (int index = 0; index < length; index++) {
            char character = value.charAt(index);
            if (isSupportedCharacterInHPath(character)) {
                buf.append(character);
            } else {
                String unicode = toUnicode(character);
                buf.append(unicode);
            }
        }
        return buf.toString();
    }

    /**
     * Checks if specified string can be used directly in the DSL query without need to be escaped.
     *
     * It corresponds to regex Pattern "^[abc...Z0-9_$@#]+$"
     *
     * @param value the string to check
     * @return <code>true</code> if string can be used as-is in DSL query, <code>false</code> otherwise.
     */
    public static boolean isValidDsqlFieldName(String value) {
        // An empty string yields true, because the loop never runs.
        int length = value.length();
        for (int index = 0; index < length; index++) {
            char character = value.charAt(index);
            if (!isSupportedCharacterInHPath(character)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if specified character is supported in DSQL.
     * Supported characters are those listed in SUPPORTED_CHARACTERS_IN_DSQL_SCRIPT.
     *
     * @param character the character to check
     * @return <code>true</code> is character is supported, <code>false</code> otherwise.
     */
    public static boolean isSupportedCharacterInDsql(char character) {
        return SUPPORTED_CHARACTERS_IN_DSQL_SCRIPT.indexOf(character) >= 0;
    }

    /**
     * Checks if specified character is supported in field path.
     * It corresponds to regex Pattern "[abc...Z0-9_$@#]" or "ALPHANUMERIC_CHARACTERS + '_$@#'"
     *
     * @param character the character to check
     * @return <code>true</code> is character is supported, <code>false</code> otherwise.
     */
    public static boolean isSupportedCharacterInHPath(char character) {
        return SUPPORTED_CHARACTERS_IN_HPATH.indexOf(character) >= 0;
    }

    /**
     * Escapes the specified character by returning UNICODE code in the format \uFFFF
     *
     * @param character the character to be escaped
     * @return the string escape sequence. For instance, escape sequence for character '&' is \u0026
     */
    public static String toUnicode(char character) {
        return ESCAPE_CHAR + Integer.toHexString((int) character | 0x10000).substring(1);
    }

    public static String escape(String value) {
        return escape(value, null);
    }

    /**
     * Single pass over the script. Characters inside comments and quoted strings are copied as is.
     * Inside back-ticks, only field-path characters are kept unescaped; elsewhere, only DSQL
     * characters are. Back-ticks themselves are dropped from the output. The listener receives
     * each escaped character with its 1-based line and column.
     */
    public static String escape(String value, DslEscapeListener listener) {
        EscapeContext ctx = new EscapeContext(value);
        while (ctx.hasNextChar()) {
            ctx.readNextChar();
            // Newline is tested first so that it always advances the line counter and ends a line
            // comment, even inside a string or a block comment.
            if (ctx.character == NEW_LINE_CHAR) {
                ctx.newLine();
                continue;
            }
            if (ctx.lineComment) {
                ctx.consume();
                continue;
            }
            if (ctx.blockComment) {
                if (ctx.character == SLASH && ctx.prevChar == STAR) {
                    ctx.blockComment = false;
                }
                ctx.consume();
                continue;
            }
            if (ctx.singleQuoteString) {
                // Quotes can be escaped, e.g., "John\"Joe\"Doe".
                // But do we really expect characters to be escaped in a quoted string
                // since it accepts any characters?
                if (ctx.character == SINGLE_QUOTE && !isEscapedQuote(ctx.value, ctx.index)) {
                    ctx.singleQuoteString = false;
                }
                ctx.consume();
                continue;
            }
            if (ctx.doubleQuoteString) {
                if (ctx.character == DOUBLE_QUOTE && !isEscapedQuote(ctx.value, ctx.index)) {
                    ctx.doubleQuoteString = false;
                }
                ctx.consume();
                continue;
            }
            if (ctx.inBackTicks) {
                if (ctx.character == BACK_TICK) {
                    ctx.inBackTicks = false;
                    // The closing back-tick is skipped, not copied.
                    ctx.next();
                    continue;
                }
                if (isSupportedCharacterInHPath(ctx.character)) {
                    ctx.consume();
                } else {
                    escape(ctx, listener);
                    ctx.next();
                }
                continue;
            }

            //check out any comments
            if (ctx.character == STAR && ctx.prevChar == SLASH) {
                ctx.blockComment = true;
                ctx.consume();
                continue;
            }
            if (ctx.character == SLASH && ctx.prevChar == SLASH) {
                ctx.lineComment = true;
                ctx.consume();
                continue;
            }

            if (ctx.character == SINGLE_QUOTE) {
                ctx.singleQuoteString = true;
                ctx.consume();
                continue;
            }
            if (ctx.character == DOUBLE_QUOTE) {
                ctx.doubleQuoteString = true;
                ctx.consume();
                continue;
            }
            if (ctx.character == BACK_TICK) {
                ctx.inBackTicks = true;
                ctx.next();
                continue;
            }
            if (isSupportedCharacterInDsql(ctx.character)) {
                ctx.consume();
                continue;
            } else {
                escape(ctx, listener);
                ctx.next();
            }
        }

        return ctx.getResult();
    }

    /**
     * Cursor state for escape(). line and column are 1-based positions of the current character,
     * and prevChar is the last character stepped over. The mode flags are set only when none is
     * active, so at most one of them is true at a time.
     */
    private static class EscapeContext {

        StringBuilder buf = null;
        String value = null;
        int length = 0;
        int index = 0;
        int line = 1;
        int column = 1;
        char prevChar = 0;
        char character = 0;
        boolean inBackTicks = false;
        boolean lineComment = false;
        boolean blockComment = false;
        boolean singleQuoteString = false;
        boolean doubleQuoteString = false;

        public EscapeContext(String value) {
            this.value = value;
            length = value.length();
            buf = new StringBuilder();
        }

        boolean hasNextChar() {
            return index < length;
        }

        /**
         * Reads without advancing. Every loop path must then call newLine(), consume() or next(),
         * or the loop never ends.
         */
        void readNextChar() {
            character = value.charAt(index);
        }

        void newLine() {
            buf.append(character);

            column = 1;
            index++;
            line++;
            if (lineComment) {
                lineComment = false;
            }
            prevChar = character;
        }

        void consume() {
            buf.append(character);
            next();
        }

        void next() {
            index++;
            column++;
            prevChar = character;
        }

        void append(String val) {
            buf.append(val);
        }

        String getResult() {
            return buf.toString();
        }
    }

    /**
     * The reported line and column are those of the escaped character, because next() runs only
     * after this call.
     */
    private static void escape(EscapeContext context, DslEscapeListener listener) {
        String unicode = DslEscapeUtils.toUnicode(context.character);
        context.append(unicode);

        notify(listener, context.character, context.line, context.column);
    }

    private static void notify(DslEscapeListener listener, char character, int line, int column) {
        if (listener != null) {
            listener.onCharacterEscaped(character, line, column);
        }
    }

    private static boolean isEscapedQuote(String value, int index) {
        int backSlashCount = 0;
        for (int j = index - 1; j >= 0 && value.charAt(j) == BACK_SLASH; j--) {
            backSlashCount++;
        }
        return backSlashCount % 2 == 1;
    }

    private static boolean isHexCode(String value, int start) {
        if (start + 4 > value.length()) {
            return false;
        }
        for (int i = start; i < start + 4; i++) {
            if (Character.digit(value.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unescapes any escaped characters in the passed expression. The method assumes that all characters are encoded using
     * format <code>\\uFFFF</code>, i.e. <code>\\u</code> followed by four hexadecimal digits.
     *
     * @param value the expression being unescaped
     * @return unescaped expression
     */
    public static String unescape(String value) {
        // Check if value is already escaped
        // (the easy way)
        if (value.indexOf(ESCAPE_CHAR) >= 0) {
            StringBuilder buf = new StringBuilder();
            int length = value.length();
            int currentIndex = 0;
            int previousIndex = 0;
            while (currentIndex < length) {
                currentIndex = value.indexOf(ESCAPE_CHAR, previousIndex);
                if (currentIndex > previousIndex) {
                    buf.append(value.substring(previousIndex, currentIndex));
                }
                // No more sequences: the remainder is copied, which is empty when the value ends
                // with a sequence.
                if (currentIndex < 0) {
                    buf.append(value.substring(previousIndex));
                    break;
                }
                // A backslash-u without four hexadecimal digits is copied as it is.
                if (!isHexCode(value, currentIndex + 2)) {
                    buf.append(ESCAPE_CHAR);
                    previousIndex = currentIndex + 2;
                    continue;
                }
                // skip the "\\u" prefix and read the four hexadecimal digits
                String hexCode = value.substring(currentIndex + 2,
                        currentIndex + 6);
                int hexVal = Integer.parseInt(hexCode, 16);
                buf.append((char) hexVal);
                // The next search starts after the six-character sequence.
                previousIndex = currentIndex + 6;
            }
            return buf.toString();
        }
        return value;
    }

    public interface DslEscapeListener {

        void onCharacterEscaped(char character, int line, int column);
    }

    /**
     * Defaults to a single quote as the enclosing character.
     */
    public static String escapeLiteral(String literal) {
        return escapeLiteral(literal, '\'');
    }

    /**
     * Escape the specified literal by adding back slash character ('\') before each appearing of the enclosing character.
     * If such back slash has already been added before then escaping is not needed
     *
     * @param literal the literal to be escaped.
     * @param enclosingChar the enclosing character.
     * @return the escaped literal.
     */
    public static String escapeLiteral(String literal, char enclosingChar) {
        // Null and empty literals are returned unchanged.
        if (literal == null || literal.isEmpty()) {
            return literal;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            if (literal.charAt(i) == enclosingChar) {
                // Escape is needed if a number of consecutive back slashes before the enclosing char is even
                int backSlashCount = 0;
                // Counts the backslashes directly before the quote. In "a\'b", one backslash (odd)
                // means the quote is already escaped and nothing is added. In "a\\'b", two (even)
                // means the backslashes escape each other, so one more is added.
                for (int j = i - 1; j >= 0 && literal.charAt(j) == BACK_SLASH; j--) {
                    backSlashCount++;
                }
                if (backSlashCount % 2 == 0) {
                    sb.append(BACK_SLASH);
                }
            }
            sb.append(literal.charAt(i));
        }
        return sb.toString();
    }

}
