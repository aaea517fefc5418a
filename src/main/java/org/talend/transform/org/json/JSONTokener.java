package org.talend.transform.org.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Reads JSON text character by character and tracks the position (line, column, character count).
 * Objects and arrays found by nextValue are built through the factory hooks newJSONObject and
 * newJSONArray, so subclasses can return their own node types.
 */
public class JSONTokener {

    private final Reader reader;

    /** Last character read, delivered again by next after back. */
    private char previous;
    private boolean usePrevious;

    /** Characters read so far, current line (from 1) and characters read on the current line. */
    private long character;
    private long line = 1;
    private long column;

    /** Position before the last character was read, restored by back. */
    private long savedCharacter;
    private long savedLine = 1;
    private long savedColumn;

    public JSONTokener(Reader reader) {
        this.reader = reader.markSupported() ? reader : new BufferedReader(reader);
    }

    public JSONTokener(String s) {
        this(new StringReader(s));
    }

    /**
     * Reads the next character; returns 0 at the end of the input, where the position stays put.
     */
    public char next() {
        int c;
        if (usePrevious) {
            usePrevious = false;
            c = previous;
        } else {
            try {
                c = reader.read();
            } catch (IOException e) {
                throw new JSONTokenerException(this, e);
            }
            if (c < 0) {
                c = 0;
            }
        }
        previous = (char) c;
        savedCharacter = character;
        savedLine = line;
        savedColumn = column;
        if (c == 0) {
            return 0;
        }
        character++;
        if (c == '\n') {
            line++;
            column = 0;
        } else if (c == '\r') {
            column = 0;
        } else {
            column++;
        }
        return previous;
    }

    /**
     * Steps back one character, so the next call of next returns it again. Only one step is kept.
     */
    public void back() {
        if (usePrevious) {
            throw new JSONException("Stepping back two steps is not supported");
        }
        usePrevious = true;
        character = savedCharacter;
        line = savedLine;
        column = savedColumn;
    }

    /**
     * Reads the next character that is not white space; returns 0 at the end of the input.
     */
    public char nextClean() {
        for (;;) {
            char c = next();
            if (c == 0 || c > ' ') {
                return c;
            }
        }
    }

    /**
     * Reads the rest of a string whose opening quote was already read, up to the closing quote,
     * and resolves backslash escapes.
     */
    public String nextString(char quote) {
        StringBuilder sb = new StringBuilder();
        for (;;) {
            char c = next();
            switch (c) {
            case 0:
            case '\n':
            case '\r':
                throw syntaxError("Unterminated string");
            case '\\':
                c = next();
                switch (c) {
                case 'b':
                    sb.append('\b');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 'u':
                    int v = 0;
                    for (int i = 0; i < 4; i++) {
                        int d = Character.digit(next(), 16);
                        if (d < 0) {
                            throw syntaxError("Illegal escape");
                        }
                        v = v * 16 + d;
                    }
                    sb.append((char) v);
                    break;
                case '"':
                case '\'':
                case '\\':
                case '/':
                    sb.append(c);
                    break;
                default:
                    throw syntaxError("Illegal escape");
                }
                break;
            default:
                if (c == quote) {
                    return sb.toString();
                }
                sb.append(c);
            }
        }
    }

    /**
     * Reads the next value: a String, Boolean, Number, JSONObject.NULL, or an object or array
     * built by newJSONObject or newJSONArray. Returns null at the end of the input.
     */
    public Object nextValue() {
        char c = nextClean();
        switch (c) {
        case 0:
            return null;
        case '"':
        case '\'':
            return nextString(c);
        case '{':
            back();
            return newJSONObject();
        case '[':
            back();
            return newJSONArray();
        default:
            break;
        }
        // Unquoted text: true, false, null, a number, or a bare word.
        StringBuilder sb = new StringBuilder();
        while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
            sb.append(c);
            c = next();
        }
        back();
        String s = sb.toString().trim();
        if (s.isEmpty()) {
            throw syntaxError("Missing value");
        }
        return JSONObject.stringToValue(s);
    }

    /**
     * Builds the object that starts at the current position ('{' not read yet).
     */
    protected JSONObject newJSONObject() {
        return new JSONObject(this);
    }

    /**
     * Builds the array that starts at the current position ('[' not read yet).
     */
    protected JSONArray newJSONArray() {
        return new JSONArray(this);
    }

    public JSONTokenerException syntaxError(String message) {
        return new JSONTokenerException(this, message);
    }

    public JSONTokenerException syntaxError(String message, Throwable cause) {
        return new JSONTokenerException(this, message, cause);
    }

    public long getLine() {
        return line;
    }

    public long getColumn() {
        return column;
    }

    public long getCharacter() {
        return character;
    }
}
