package org.talend.transform.io.edi.x12.parser;

import org.talend.transform.io.edi.MutableEdiDelimiters;
import org.talend.transform.io.edi.parser.EdiLexerBase;
import org.talend.transform.io.edi.x12.X12Configuration;

/**
 * Splits X12 input at delimiters. The ISA segment has a fixed layout that defines the delimiters
 * of its interchange: the character after "ISA" is the element separator, ISA11 the repetition
 * separator (when it is not a letter or digit, as in versions before 00501 where it is the
 * standards identifier), ISA16 the component separator, and the character after ISA16 the segment
 * terminator. Inside ISA only the element separator splits values.
 */
public class X12Lexer extends EdiLexerBase {

    private static final String ISA = "ISA"; //$NON-NLS-1$

    private static final String IEA = "IEA"; //$NON-NLS-1$

    private final MutableEdiDelimiters<?> _delimiters;

    private boolean _inIsa;

    /**
     * The ISA element being read (1 to 16).
     */
    private int _isaElement;

    private boolean _componentSeparatorRead;

    public X12Lexer(X12Configuration config) {
        super(new MutableEdiDelimiters<>(config));
        // written through this field when an ISA segment is read; the configuration is not changed
        _delimiters = (MutableEdiDelimiters<?>) getDelimiters();
    }

    @Override
    public boolean isDelimiter(int c, StringBuilder sb) {
        if (c == -1) {
            return true;
        }
        if (getSegmentCode() == null && !_inIsa && ISA.equals(sb.toString().trim())) {
            _delimiters.setElementSeparator((char) c);
            _inIsa = true;
            _isaElement = 1;
            _componentSeparatorRead = false;
            return true;
        }
        if (_inIsa) {
            return isIsaDelimiter(c, sb);
        }
        return super.isDelimiter(c, sb);
    }

    private boolean isIsaDelimiter(int c, StringBuilder sb) {
        if (_isaElement < 16) {
            if (c != _delimiters.getElementSeparator()) {
                return false;
            }
            if (_isaElement == 11) {
                String repetition = sb.toString();
                if (repetition.length() == 1 && !Character.isLetterOrDigit(repetition.charAt(0))) {
                    _delimiters.setRepetitionSeparator(repetition.charAt(0));
                } else {
                    _delimiters.setRepetitionSeparator('\0');
                }
            }
            _isaElement++;
            return true;
        }
        if (!_componentSeparatorRead) {
            _delimiters.setComponentSeparator((char) c);
            _componentSeparatorRead = true;
            return false;
        }
        _delimiters.setSegmentTerminator((char) c);
        _inIsa = false;
        return true;
    }

    @Override
    public void prepareEnvelope() {
        super.prepareEnvelope();
        _inIsa = false;
    }

    @Override
    public boolean endOfEnvelope() {
        return IEA.equals(getSegmentCode());
    }
}
