/*
 * Decides, one character at a time, whether an EDIFACT input character ends the token being
 * buffered. A private mutable copy of the delimiters lets a UNA header found before the first
 * segment code overwrite them. The character after UNA becomes the component separator; the next
 * positions set the element separator, decimal point and release character, skip one, and set the
 * segment terminator. A release character makes the following character literal, and
 * prepareEnvelope clears the UNA and release flags between envelopes.
 */
package org.talend.transform.io.edi.edifact.parser;

import org.talend.transform.io.edi.parser.EdiLexerBase;

public class EdifactLexer extends EdiLexerBase {

    private final MutableDelimiters _delimiters;

    private boolean _unaFound;

    private int _unaCharIndex; // 'U','N','A','component search', 'element search', 'decimal search', 'release ch
                               // search', 'blank', 'term search'

    private boolean _releaseToggle;


    public EdifactLexer(EdifactDelimiters delimiters) {
        super(new MutableDelimiters(delimiters));
        // The cast relies on getDelimiters returning the MutableDelimiters given to the base
        // constructor, so the UNA setters change the delimiters the base class reads.
        _delimiters = (MutableDelimiters) getDelimiters();
    }

    @Override
    public boolean isDelimiter(int c, StringBuilder sb) {
        // -1 marks end of input and always ends the token.
        if (c == -1) {
            return true;
        }
        // UNA detection comes first, then the header positions are collected, and only after that
        // do the ordinary delimiter checks apply.
        if (justFoundUNA(sb)) {
            return enterUNAState(c);
        }
        if (_unaFound && _unaCharIndex < 6) {
            return collectDelimiter(c, sb);
        }
        // Checked before the separator tests so the character right after a release character is
        // never a delimiter.
        if (_releaseToggle) {
            return endReleaseMode(sb);
        }
        if (_delimiters.isComponentSeparator(c)) {
            return true;
        }
        if (_delimiters.isElementSeparator(c)) {
            return true;
        }
        // The decimal point never splits a token.
        if (_delimiters.isDecimalPoint(c)) {
            return false;
        }
        if (_delimiters.isReleaseChar(c)) {
            return enterReleaseMode();
        }
        if (_delimiters.isSegmentTerminator(c)) {
            return true;
        }
        return false;
    }

    private boolean enterUNAState(int c) {
        _unaFound = true;
        _delimiters.setComponentSeparator((char) c);
        _unaCharIndex = 1;
        return false;
    }

    private boolean collectDelimiter(int c, StringBuilder sb) {
        switch (_unaCharIndex) {
        case 1:
            _delimiters.setElementSeparator((char) c);
            break;
        case 2:
            _delimiters.setDecimalPoint((char) c);
            break;
        case 3:
            _delimiters.setReleaseChar((char) c);
            break;
        // Index 4 falls to default and is skipped; clearing the buffer at the terminator discards
        // the buffered header characters.
        case 5:
            _delimiters.setSegmentTerminator((char) c);
            sb.delete(0, sb.length());
            break;
        default:
            break;
        }
        ++_unaCharIndex;
        return false;
    }

    @Override
    public void prepareEnvelope() {
        super.prepareEnvelope();
        // _unaCharIndex needs no reset because enterUNAState sets it to 1, and delimiters taken
        // from an earlier UNA stay in place.
        _unaFound = false;
        _releaseToggle = false;
    }

    @Override
    public boolean endOfEnvelope() {
        return false;
    }

    private boolean enterReleaseMode() {
        _releaseToggle = true;
        return false;
    }

    private boolean endReleaseMode(StringBuilder sb) {
        _releaseToggle = false;
        // -- remove the release char
        sb.deleteCharAt(sb.length() - 1);
        return false;
    }

    private boolean justFoundUNA(StringBuilder sb) {
        // Looks for UNA only before any segment code is known and before a UNA was seen; a buffer
        // shorter than 3 cannot hold it.
        if (getSegmentCode() == null && !_unaFound) {
            if (sb.length() < 3) {
                return false;
            }
            if (sb.indexOf("UNA") > -1) {
                return true;
            }
            return false;
        }
        return false;
    }


    static class MutableDelimiters extends EdifactDelimitersImpl {

        public MutableDelimiters(EdifactDelimiters source) {
            // All seven settings are copied, so UNA updates change this copy and leave the
            // caller's delimiters object as it was.
            setSegmentTerminator(source.getSegmentTerminator());
            setElementSeparator(source.getElementSeparator());
            setComponentSeparator(source.getComponentSeparator());
            setRepetitionSeparator(source.getRepetitionSeparator());
            setReleaseChar(source.getReleaseChar());
            setDecimalPoint(source.getDecimalPoint());
            setTrimInput(source.isTrimInput());
        }
    }
}
