package org.talend.maplang.mql.datum.json.impl.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * The text the JSON lexer reads, as code points, with the line and column of each one. A token
 * starts with beginToken; readChar then reads on and backup steps back, and getImage and the
 * begin/end positions describe the text from the token start to the last code point read.
 * <p>
 * Unicode escapes (a backslash, 'u' and four hexadecimal digits, not preceded by another escaping
 * backslash) are replaced by the character they stand for before lexing, since the lexer knows
 * only the short escapes. A quote, a backslash or a control character that has a short escape is
 * replaced by that short escape, so that it stays inside its string. The replaced characters keep
 * the position of their escape in the source.
 */
public class FileLineMap {

    private String inputSource;

    private int[] codePoints;

    private int[] lines;

    private int[] beginColumns;

    private int[] endColumns;

    private int size;

    /**
     * Index of the next code point to read.
     */
    private int position;

    private int tokenBegin;

    public FileLineMap(String inputSource, CharSequence content, int line, int column) {
        this.inputSource = inputSource;
        load(content.toString(), line, column);
    }

    public FileLineMap(String inputSource, Reader reader, int line, int column) {
        this(inputSource, readAll(reader), line, column);
    }

    private static String readAll(Reader reader) {
        StringBuilder buf = new StringBuilder();
        char[] chars = new char[8192];
        try {
            int read = reader.read(chars);
            while (read >= 0) {
                buf.append(chars, 0, read);
                read = reader.read(chars);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return buf.toString();
    }

    private void load(String text, int firstLine, int firstColumn) {
        int capacity = text.length() + 1;
        codePoints = new int[capacity];
        lines = new int[capacity];
        beginColumns = new int[capacity];
        endColumns = new int[capacity];
        int line = firstLine;
        int column = firstColumn;
        int backslashes = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            int length = Character.charCount(cp);
            if (cp == '\\' && backslashes % 2 == 0 && isUnicodeEscape(text, i)) {
                int escaped = Integer.parseInt(text.substring(i + 2, i + 6), 16);
                String shortEscape = getShortEscape(escaped);
                if (shortEscape != null) {
                    add('\\', line, column, column + 5);
                    add(shortEscape.charAt(0), line, column, column + 5);
                } else {
                    add(escaped, line, column, column + 5);
                }
                column += 6;
                i += 6;
                backslashes = 0;
                continue;
            }
            add(cp, line, column, column);
            backslashes = cp == '\\' ? backslashes + 1 : 0;
            if (cp == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
            i += length;
        }
        // the position just after the text, where the end-of-file token is
        add(-1, line, column, column);
        size--;
    }

    private static boolean isUnicodeEscape(String text, int index) {
        if (index + 6 > text.length() || text.charAt(index + 1) != 'u') {
            return false;
        }
        for (int i = index + 2; i < index + 6; i++) {
            if (Character.digit(text.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    private static String getShortEscape(int c) {
        switch (c) {
        case '"':
            return "\"";
        case '\'':
            return "'";
        case '\\':
            return "\\";
        case '\b':
            return "b";
        case '\f':
            return "f";
        case '\n':
            return "n";
        case '\r':
            return "r";
        case '\t':
            return "t";
        default:
            return null;
        }
    }

    private void add(int cp, int line, int beginColumn, int endColumn) {
        if (size == codePoints.length) {
            int capacity = size * 2;
            codePoints = Arrays.copyOf(codePoints, capacity);
            lines = Arrays.copyOf(lines, capacity);
            beginColumns = Arrays.copyOf(beginColumns, capacity);
            endColumns = Arrays.copyOf(endColumns, capacity);
        }
        codePoints[size] = cp;
        lines[size] = line;
        beginColumns[size] = beginColumn;
        endColumns[size] = endColumn;
        size++;
    }

    public void setInputSource(String inputSource) {
        this.inputSource = inputSource;
    }

    public String getInputSource() {
        return inputSource;
    }

    /**
     * Starts a token at the next code point and returns it, or -1 at the end of the text.
     */
    public int beginToken() {
        tokenBegin = position;
        if (position >= size) {
            return -1;
        }
        return codePoints[position++];
    }

    /**
     * Returns the next code point, or -1 at the end of the text (the position then stays).
     */
    public int readChar() {
        if (position >= size) {
            return -1;
        }
        return codePoints[position++];
    }

    public void backup(int amount) {
        position -= amount;
    }

    public void forward(int amount) {
        position = Math.min(position + amount, size);
    }

    /**
     * Moves to the code point at the line and column (or to the end when there is none).
     */
    public void goTo(int line, int column) {
        for (int i = 0; i < size; i++) {
            if (lines[i] == line && beginColumns[i] == column) {
                position = i;
                return;
            }
        }
        position = size;
    }

    public String getImage() {
        return new String(codePoints, tokenBegin, position - tokenBegin);
    }

    public int getBeginLine() {
        return lines[tokenBegin];
    }

    public int getBeginColumn() {
        return beginColumns[tokenBegin];
    }

    /**
     * The end of an empty token (end of file) is its begin.
     */
    public int getEndLine() {
        return lines[getEndIndex()];
    }

    public int getEndColumn() {
        return endColumns[getEndIndex()];
    }

    private int getEndIndex() {
        return position > tokenBegin ? position - 1 : tokenBegin;
    }
}
