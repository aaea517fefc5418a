package org.talend.transform.io.edi.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.talend.transform.io.edi.EdiDelimitersBase;

/**
 * Splits EDI input into segments. Characters are read one at a time; {@link #isDelimiter(int, StringBuilder)}
 * is asked about each one before it is added to the current token, so a subclass can change the
 * delimiters on the fly (EDIFACT UNA, X12 ISA) or drop characters from the token (release
 * character). A token ended by a delimiter is the segment tag (first token of a segment) or a
 * value; the delimiter then says whether the value ends a component, an element occurrence
 * (repetition) or the segment.
 */
public abstract class EdiLexerBase {

    private final EdiDelimitersBase<?> _delimiters;

    private final EdiLocatorImpl _location = new EdiLocatorImpl();

    private String _segmentCode;

    public EdiLexerBase(EdiDelimitersBase<?> delimiters) {
        _delimiters = delimiters;
        _location.setLongLine(1);
        _location.setLongColumn(1);
    }

    public EdiDelimitersBase<?> getDelimiters() {
        return _delimiters;
    }

    /**
     * The tag of the segment being read, null before its first delimiter.
     */
    public String getSegmentCode() {
        return _segmentCode;
    }

    /**
     * Current position (after the last character read).
     */
    public EdiLocator getLocation() {
        return _location;
    }

    /**
     * True when c (-1 at the end of the input) ends a token. By default any delimiter does.
     */
    public boolean isDelimiter(int c, StringBuilder sb) {
        return c == -1 || _delimiters.isSegmentTerminator(c) || _delimiters.isElementSeparator(c)
                || _delimiters.isComponentSeparator(c) || _delimiters.isRepetitionSeparator(c);
    }

    /**
     * Called before the first segment of an envelope.
     */
    public void prepareEnvelope() {
        _segmentCode = null;
    }

    /**
     * True when the segment just read ends an envelope, so that the next one is prepared again.
     */
    public abstract boolean endOfEnvelope();

    /**
     * Reads the next segment, or returns null at the end of the input. White space (and stray
     * segment terminators) before a segment tag are skipped.
     */
    public EdiParsedSegment nextSegment(Reader reader) throws IOException {
        _segmentCode = null;
        StringBuilder sb = new StringBuilder();
        EdiParsedSegment segment = null;
        EdiLocator start = null;
        List<String> components = new ArrayList<>();
        EdiParsedEntity firstOccurrence = null;
        boolean trim = _delimiters.isTrimInput();
        while (true) {
            int c = read(reader);
            if (!isDelimiter(c, sb)) {
                // the segment starts at the first character of its tag
                if (_segmentCode == null && isBlankTag(sb) && !isBlank(c)) {
                    start = new EdiLocatorImpl(_location);
                    // _location is already past c (never a line feed here)
                    start.setLongColumn(start.getLongColumn() - 1);
                    start.setOffset(start.getOffset() - 1);
                }
                sb.append((char) c);
                continue;
            }
            String token = sb.toString();
            sb.setLength(0);
            if (_segmentCode == null) {
                String tag = stripTag(token);
                if (tag.isEmpty()) {
                    if (c == -1) {
                        return null;
                    }
                    // an empty segment
                    start = null;
                    continue;
                }
                _segmentCode = tag;
                segment = new EdiParsedSegment(tag, start == null ? new EdiLocatorImpl(_location) : start);
                if (c == -1 || _delimiters.isSegmentTerminator(c)) {
                    return segment;
                }
                continue;
            }
            components.add(trim ? token.trim() : token);
            if (c != -1 && _delimiters.isComponentSeparator(c) && !_delimiters.isSegmentTerminator(c)) {
                continue;
            }
            EdiParsedEntity occurrence;
            if (components.size() == 1) {
                occurrence = new EdiParsedSegment.EdiParsedSimpleElement(components.get(0));
            } else {
                EdiParsedSegment.EdiParsedCompositeElement composite = new EdiParsedSegment.EdiParsedCompositeElement();
                for (String value : components) {
                    composite.getComponents().add(new EdiParsedSegment.EdiParsedSimpleElement(value));
                }
                occurrence = composite;
            }
            components.clear();
            if (firstOccurrence == null) {
                segment.getElements().add(occurrence);
                firstOccurrence = occurrence;
            } else {
                firstOccurrence.addRepetition(occurrence);
            }
            if (c == -1 || _delimiters.isSegmentTerminator(c)) {
                return segment;
            }
            if (!_delimiters.isRepetitionSeparator(c)) {
                firstOccurrence = null;
            }
        }
    }

    private boolean isBlankTag(StringBuilder sb) {
        for (int i = 0; i < sb.length(); i++) {
            if (!isBlank(sb.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private boolean isBlank(int c) {
        return Character.isWhitespace(c) || _delimiters.isSegmentTerminator(c);
    }

    private String stripTag(String token) {
        int i = 0;
        while (i < token.length() && isBlank(token.charAt(i))) {
            i++;
        }
        return token.substring(i).trim();
    }

    private int read(Reader reader) throws IOException {
        int c = reader.read();
        if (c == -1) {
            return c;
        }
        _location.setOffset(_location.getOffset() + 1);
        if (c == '\n') {
            _location.setLongLine(_location.getLongLine() + 1);
            _location.setLongColumn(1);
        } else {
            _location.setLongColumn(_location.getLongColumn() + 1);
        }
        return c;
    }
}
