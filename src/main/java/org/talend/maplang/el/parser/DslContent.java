package org.talend.maplang.el.parser;

import java.util.HashSet;
import java.util.Set;

/**
 * A DSL text as the user wrote it (original content) and as the lexer reads it (parsed content).
 * {@link #escape()} writes the characters the lexer does not accept as \\uXXXX and drops the
 * back-ticks, so that positions found in the parsed content must be mapped back with
 * {@link #adapt(Location)} before they are shown.
 */
public class DslContent {

    private final String originalContent;

    private String parsedContent;

    /**
     * For each character of the parsed content, the index of the character of the original content
     * it comes from; null while the content is not escaped.
     */
    private int[] parsedToOriginal;

    public DslContent() {
        this("");
    }

    public DslContent(String content) {
        this.originalContent = content;
        this.parsedContent = content;
    }

    /**
     * Escapes the original content (see {@link DslEscapeUtils#escape(String)}) into the parsed
     * content and records where each parsed character comes from.
     */
    public void escape() {
        Set<Location> escapedLocations = new HashSet<>();
        parsedContent = DslEscapeUtils.escape(originalContent,
                (character, line, column) -> escapedLocations.add(new Location(line, column)));
        if (parsedContent.equals(originalContent)) {
            parsedToOriginal = null;
            return;
        }
        parsedToOriginal = new int[parsedContent.length()];
        int line = 1;
        int column = 1;
        int parsedIndex = 0;
        for (int index = 0; index < originalContent.length() && parsedIndex < parsedContent.length(); index++) {
            char character = originalContent.charAt(index);
            if (escapedLocations.contains(new Location(line, column))) {
                // one character became a six-character escape sequence
                for (int i = 0; i < DslEscapeUtils.ESCAPED_UNICODE_CHAR_LENGTH + 1; i++) {
                    parsedToOriginal[parsedIndex++] = index;
                }
            } else if (parsedContent.charAt(parsedIndex) == character) {
                parsedToOriginal[parsedIndex++] = index;
            }
            // otherwise the character (a back-tick) was dropped
            if (character == DslEscapeUtils.NEW_LINE_CHAR) {
                line++;
                column = 1;
            } else {
                column++;
            }
        }
    }

    public String getOriginalContent() {
        return originalContent;
    }

    /**
     * The content given to the lexer: the escaped content once {@link #escape()} ran, otherwise
     * the original content.
     */
    public String getParsedContent() {
        return parsedContent;
    }

    /**
     * True when escaping changed the content, so that parsed locations must be adapted.
     */
    public boolean isEscaped() {
        return parsedToOriginal != null;
    }

    /**
     * Maps a location of the parsed content to the location of the original character it comes
     * from. A location past the end of a line keeps its distance to the line end.
     */
    public Location adapt(Location location) {
        if (!isEscaped()) {
            return location;
        }
        int parsedIndex = indexOf(parsedContent, location);
        if (parsedIndex < 0) {
            return location;
        }
        int originalIndex;
        if (parsedIndex < parsedToOriginal.length) {
            originalIndex = parsedToOriginal[parsedIndex];
        } else {
            originalIndex = originalContent.length() + parsedIndex - parsedContent.length();
        }
        return locationOf(originalContent, originalIndex);
    }

    /**
     * Index of a 1-based line and column in the text, or -1 when the line does not exist.
     */
    private static int indexOf(String text, Location location) {
        int index = 0;
        for (int line = 1; line < location.getLine(); line++) {
            index = text.indexOf(DslEscapeUtils.NEW_LINE_CHAR, index);
            if (index < 0) {
                return -1;
            }
            index++;
        }
        return index + location.getColumn() - 1;
    }

    private static Location locationOf(String text, int index) {
        int line = 1;
        int lineStart = 0;
        for (int i = 0; i < index && i < text.length(); i++) {
            if (text.charAt(i) == DslEscapeUtils.NEW_LINE_CHAR) {
                line++;
                lineStart = i + 1;
            }
        }
        return new Location(line, index - lineStart + 1);
    }
}
