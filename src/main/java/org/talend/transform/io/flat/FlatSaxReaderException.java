package org.talend.transform.io.flat;

import org.talend.transform.io.ElementParseException;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

/**
 * An error while reading flat data, located at the line and column of the reader when it is
 * created and naming the element being read.
 */
public class FlatSaxReaderException extends SAXParseException implements ElementParseException {

    private static final long serialVersionUID = 1L;

    private final String _identifyingPath;

    private final int _errorNum;

    public FlatSaxReaderException(String msgID, Locator locator, String identifyingPath, int errorNum,
            String... args) {
        this(msgID, locator, null, identifyingPath, errorNum, args);
    }

    public FlatSaxReaderException(String msgID, Locator locator, Exception e, String identifyingPath, int errorNum,
            String... args) {
        super(Messages.getMessage("FlatSaxReaderException_Message", Integer.toString(errorNum), //$NON-NLS-1$
                Messages.getMessage(msgID, (Object[]) args), identifyingPath), locator, e);
        _identifyingPath = identifyingPath;
        _errorNum = errorNum;
    }

    @Override
    public String getIdentifyingPath() {
        return _identifyingPath;
    }

    @Override
    public int getErrorNum() {
        return _errorNum;
    }
}
