package org.talend.maplang.el.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

/**
 * The input of {@link ExprLangLexer}: the whole text as code points, with the line and column of
 * each one. The lexer marks the start of a token with {@link #beginToken()}, reads on with
 * {@link #readChar()} and gives back what it read past the match with {@link #backup(int)}.
 * A line ends after '\n'; every code point is one column.
 */
public class FileLineMap {

    private String inputSource;

    private final int[] content;

    private final int[] lines;

    private final int[] columns;

    /**
     * Index of the next code point to read.
     */
    private int position;

    /**
     * Index of the first code point of the current token.
     */
    private int tokenBegin;

    public FileLineMap(String inputSource, CharSequence chars, int line, int column) {
        this.inputSource = inputSource;
        this.content = chars.toString().codePoints().toArray();
        int length = content.length;
        // One more entry for the position after the last code point (used by EOF).
        lines = new int[length + 1];
        columns = new int[length + 1];
        int currentLine = line;
        int currentColumn = column;
        for (int i = 0; i <= length; i++) {
            lines[i] = currentLine;
            columns[i] = currentColumn;
            if (i < length && content[i] == '\n') {
                currentLine++;
                currentColumn = 1;
            } else {
                currentColumn++;
            }
        }
    }

    public FileLineMap(String inputSource, Reader reader, int line, int column) {
        this(inputSource, readAll(reader), line, column);
    }

    private static CharSequence readAll(Reader reader) {
        StringBuilder buf = new StringBuilder();
        char[] chunk = new char[4096];
        try {
            int read;
            while ((read = reader.read(chunk)) != -1) {
                buf.append(chunk, 0, read);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return buf;
    }

    public String getInputSource() {
        return inputSource;
    }

    public void setInputSource(String inputSource) {
        this.inputSource = inputSource;
    }

    /**
     * Starts a token at the current position and reads its first code point.
     *
     * @return the first code point, or -1 at the end of the input
     */
    public int beginToken() {
        tokenBegin = position;
        if (position >= content.length) {
            return -1;
        }
        return content[position++];
    }

    /**
     * Reads the next code point. At the end of the input the position does not move, so a later
     * {@link #backup(int)} counts only what was really read.
     *
     * @return the code point, or -1 at the end of the input
     */
    public int readChar() {
        if (position >= content.length) {
            return -1;
        }
        return content[position++];
    }

    public void backup(int amount) {
        position -= amount;
    }

    public void forward(int amount) {
        position = Math.min(position + amount, content.length);
    }

    /**
     * Moves to the code point at the given line and column (to the end when there is none).
     */
    public void goTo(int line, int column) {
        for (int i = 0; i < content.length; i++) {
            if (lines[i] == line && columns[i] == column) {
                position = i;
                return;
            }
        }
        position = content.length;
    }

    /**
     * The text of the current token, from its first code point to the last one read.
     */
    public String getImage() {
        return new String(content, tokenBegin, position - tokenBegin);
    }

    public int getBeginLine() {
        return lines[tokenBegin];
    }

    public int getBeginColumn() {
        return columns[tokenBegin];
    }

    /**
     * Line of the last code point read (of the token start when nothing was read).
     */
    public int getEndLine() {
        return lines[Math.max(position - 1, tokenBegin)];
    }

    public int getEndColumn() {
        return columns[Math.max(position - 1, tokenBegin)];
    }
}
