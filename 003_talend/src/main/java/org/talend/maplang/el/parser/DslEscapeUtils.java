package org.talend.maplang.el.parser;

public class DslEscapeUtils {

    public static final int ESCAPED_UNICODE_CHAR_LENGTH = 5;

    public static final String ALPHANUMERIC_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    
    public static final String SUPPORTED_CHARACTERS_IN_HPATH = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_$@#";

    public static final String SUPPORTED_CHARACTERS_IN_DSQL_SCRIPT = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_$@#/-*+%(){}[]:,.;&<>=!|\\'\"\r\n\t ";

    public static final char BACK_SLASH = '\\';
    
    public static final char BACK_TICK = '`';
    
    public static final char NEW_LINE_CHAR = '\n';

    public static final String ESCAPE_CHAR = BACK_SLASH + "u";

    public static final char SLASH = '/';
    
    public static final char STAR = '*';
    
    public static final char SINGLE_QUOTE = '\'';
    
    public static final char DOUBLE_QUOTE = '"';
    
    /**
     * True when the text contains a backslash followed by u anywhere, even if no four hex digits
     * follow.
     */
    public static boolean isEscaped(String value) {
        return value.indexOf(ESCAPE_CHAR) >= 0;
    }

    public static String escapeFieldName(String value) {
        StringBuilder buf = new StringBuilder();
        int length = value.length();
        for(int index = 0; index < length; index++ ) {
            char character = value.charAt(index);
            if(isSupportedCharacterInHPath(character)) {
                buf.append(character);
            } else {
                String unicode = toUnicode(character);
                buf.append(unicode);
            }
        }
        return buf.toString();
    }
    
    private static String escapeAll(String value) {
        StringBuilder buf = new StringBuilder();
        int length = value.length();
        for(int index = 0; index < length; index++ ) {
            char character = value.charAt(index);
            buf.append(toUnicode(character));
        }
        return buf.toString();
    }
    
    
    public static String escapeInputName(String value) {
        boolean escapeAll = false;
        int length = value.length();
        for(int index = 0; index < length; index++ ) {
            char character = value.charAt(index);
            if(isSupportedCharacterInDsql(character) && ! isSupportedCharacterInHPath(character)) {
                escapeAll = true;
                break;
            }
        }
        return escapeAll ? escapeAll(value) : escapeFieldName(value);
    }

    public static boolean isSupportedCharacterInDsql(char character) {
        return SUPPORTED_CHARACTERS_IN_DSQL_SCRIPT.indexOf(character) >= 0;
    }

    public static boolean isSupportedCharacterInHPath(char character) {
        return SUPPORTED_CHARACTERS_IN_HPATH.indexOf(character) >= 0;
    }

    
    
    public static String toUnicode(char character) {
        return ESCAPE_CHAR + Integer.toHexString(character | 0x10000).substring(1);
    }

    /**
     * Called once per escaped character, with the 1-based line and column where that character was
     * found.
     */
    public static interface DslEscapeListener {
        void onCharacterEscaped(char character, int line, int column);
    }

    public static String escape(String value) {
        return escape(value, null);
    }

    /**
     * Branches are tried in order: a newline is checked first, then the comment, string and
     * back-tick states, and only then the opening markers and plain escaping.
     */
    public static String escape(String value, DslEscapeListener listener) {
        EscapeContext ctx = new EscapeContext(value);
        while(ctx.hasNextChar()) {
            ctx.readNextChar();
            // Newlines are copied in every state and end a line comment; they are never escaped,
            // even inside back ticks.
            if(ctx.character == NEW_LINE_CHAR) {
                ctx.newLine();
                continue;
            }
            if(ctx.lineComment) {
                ctx.consume();
                continue;
            }
            if(ctx.blockComment) {
                if(ctx.character == SLASH && ctx.prevChar == STAR) { // end of block comment
                    ctx.blockComment = false;
                }
                ctx.consume();
                continue;
            }
            
            if(ctx.singleQuoteString) {
                // A quote preceded by a backslash does not close the string. A backslash that is
                // itself escaped does not count.
                if(ctx.character == SINGLE_QUOTE && ctx.prevChar != BACK_SLASH) { // end of string
                    ctx.singleQuoteString = false;
                }
                // Worked case: in 'a\\' the second backslash resets prevChar to 0, so the final
                // quote closes the string.
                boolean escapedBackSlash = ctx.character == BACK_SLASH && ctx.prevChar == BACK_SLASH;
                ctx.consume();
                if(escapedBackSlash) {
                    ctx.prevChar = 0;
                }
                continue;
            }
            
            if(ctx.doubleQuoteString) {
                if(ctx.character == DOUBLE_QUOTE && ctx.prevChar != BACK_SLASH) { // end of string
                    ctx.doubleQuoteString = false;
                }
                boolean escapedBackSlash = ctx.character == BACK_SLASH && ctx.prevChar == BACK_SLASH;
                ctx.consume();
                if(escapedBackSlash) {
                    ctx.prevChar = 0;
                }
                continue;
            }
            
            // Inside back ticks every character is escaped, letters and script characters
            // included, and the listener hears of each one; the closing tick is passed with next,
            // so it is not written.
            if(ctx.inBackTicks) {
                if(ctx.character == BACK_TICK) { // end of back ticks string
                    ctx.inBackTicks = false;
                } else {
                    escape(ctx, listener);
                    
                }
                ctx.next();
                continue;
            }
            
            // skip comments            
            if(ctx.character == STAR && ctx.prevChar == SLASH) {
                ctx.blockComment = true;
                ctx.consume();
                continue;
            }            
            if(ctx.character == SLASH && ctx.prevChar == SLASH) {
                ctx.lineComment = true;
                ctx.consume();
                continue;
            }
            
            // skip strings
            if(ctx.character == SINGLE_QUOTE) {
                ctx.singleQuoteString = true;
                ctx.consume();
                continue;
            }            
            if(ctx.character == DOUBLE_QUOTE) {
                ctx.doubleQuoteString = true;
                ctx.consume();
                continue;
            }
                                    
            // escape back ticks
            if(ctx.character == BACK_TICK) {
                ctx.inBackTicks = true;
                ctx.next();
                continue;
            }
            
            // Characters outside the script set are replaced by their escape and reported, and
            // column still advances by one per source character.
            if(isSupportedCharacterInDsql(ctx.character)) {
                ctx.consume();   
            } else {
                escape(ctx, listener);
                ctx.next();
            }     
        }
        return ctx.getResult();
    }

    /**
     * Reports the position before the caller's next() moves past the character.
     */
    private static void escape(EscapeContext context, DslEscapeListener listener) {
        String unicode = toUnicode(context.character);
        context.append(unicode);
        notify(listener, context.character, context.line, context.column);
    }

    private static void notify(DslEscapeListener listener, char character, int line, int column) {
        if(listener != null) {
            listener.onCharacterEscaped(character, line, column);
        }
    }

    /**
     * Mutable cursor over the input: next advances index and column together, newLine also bumps
     * line and resets column, and the five booleans record which region the scan is in. A region
     * is entered only from the default branch, so at most one of them is set at a time.
     */
    private static class EscapeContext {

        StringBuilder buf = null;

        String value = null;

        int length = 0;

        int index = 0;

        int line = 1;

        int column = 1;

        /**
         * The character read just before the current one, or 0 at the start and after an escaped
         * backslash pair.
         */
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

        void readNextChar() {
            character = value.charAt(index);
        }

        void newLine() {
            buf.append(character);
            column = 1;
            index++;
            line++;
            if(lineComment) {
                lineComment = false;
            }
            prevChar = character;
        }

        /**
         * consume writes the current character to the output, while next advances without writing
         * it.
         */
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
     * Requires four hex digits that start at start and lie inside the string.
     */
    private static boolean isHexCode(String value, int start) {
        if(start + 4 > value.length()) {
            return false;
        }
        for(int i = start; i < start + 4; i++) {
            if(Character.digit(value.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    public static String unescape(String value) {
        if(value.indexOf(ESCAPE_CHAR) < 0) {
            return value;
        }
        StringBuilder buf = new StringBuilder();
        int length = value.length();
        int currentIndex = 0;
        int previousIndex = 0;
        while(currentIndex < length) {
            // When no escape is left, indexOf gives -1 and the rest of the text is copied before
            // the loop ends; this also ends the loop when the last escape reaches the end of the
            // string.
            currentIndex = value.indexOf(ESCAPE_CHAR, previousIndex);
            if(currentIndex > previousIndex) {
                buf.append(value.substring(previousIndex, currentIndex));
            }
            if(currentIndex < 0) {
                buf.append(value.substring(previousIndex));
                break;
            }
            if(!isHexCode(value, currentIndex + 2)) {
                buf.append(ESCAPE_CHAR);
                previousIndex = currentIndex + 2;
                continue;
            }
            String hexCode = value.substring(currentIndex + 2, currentIndex + 6);
            int hexVal = Integer.parseInt(hexCode, 16);
            buf.append((char)hexVal);
            previousIndex = currentIndex + 6;
        }
        return buf.toString();
    }
    
}
