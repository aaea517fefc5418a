package org.talend.transform.runtime.lib;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;

/**
 * Receives the errors and warnings of an XQuery compilation and turns each into a status item
 * (code 202) with the line and column in the query, the message, and the text of the query line.
 * Nothing is thrown here: the compiler reports every error it finds, then fails.
 */
public class CompilationErrorListener implements ErrorListener {

    private final MapExecutionStatus _status;

    private final String[] _xqueryLines;

    public CompilationErrorListener(MapExecutionStatus status, String xquery) {
        _status = status;
        _xqueryLines = xquery == null ? new String[0] : xquery.split("\r\n|\r|\n", -1);
    }

    @Override
    public void warning(TransformerException exception) {
        report(SeverityLevel.WARN, exception);
    }

    @Override
    public void error(TransformerException exception) {
        report(SeverityLevel.ERROR, exception);
    }

    @Override
    public void fatalError(TransformerException exception) {
        report(SeverityLevel.FATAL, exception);
    }

    private void report(SeverityLevel severity, TransformerException exception) {
        StatusItem si = _status.addItem(severity, 202, exception);
        si.addDescription(200, exception.getMessage());
        SourceLocator locator = exception.getLocator();
        if (locator != null) {
            int line = locator.getLineNumber();
            si.setLineNumber(line);
            si.setColumnNumber(locator.getColumnNumber());
            si.setSystemId(locator.getSystemId());
            // Lines are numbered from 1; an unknown line (-1) gets no source text.
            if (line > 0 && line <= _xqueryLines.length) {
                si.addDescription(201, Messages.getMessage("CompilationErrorListener.Line", //$NON-NLS-1$
                        Integer.toString(line), _xqueryLines[line - 1].trim()));
            }
        }
    }
}
