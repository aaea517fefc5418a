/*
 * SAX error handler that records parser warnings, errors and fatal errors as WARN, ERROR and FATAL
 * items in the command's status, using the id given at construction. None of its methods throws,
 * so whether parsing stops is left to the parser. Element parse failures also record the map file
 * and element path.
 */
package org.talend.transform.runtime.base.executor;

import org.talend.transform.io.ElementParseException;
import org.talend.transform.runtime.common.CommonExecutionStatus;
import org.talend.transform.runtime.common.ModelType;
import org.talend.transform.runtime.common.ResourceExecutionCommand;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ExecutorErrorHandler implements ErrorHandler {
    private final ResourceExecutionCommand<?,?> _command;
    private final int _errorId;

    public ExecutorErrorHandler(ResourceExecutionCommand<?,?> command,int errorId) {
        _command = command;
        _errorId = errorId;
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException {
        addStatusItem(SeverityLevel.WARN,exception);
    }

    @Override
    public void error(SAXParseException exception) throws SAXException {
        addStatusItem(SeverityLevel.ERROR,exception);
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
        addStatusItem(SeverityLevel.FATAL,exception);
    }

    private void addStatusItem(SeverityLevel level,SAXParseException exception) {
        // The status is cast to CommonExecutionStatus to use the id-only addItem.
        StatusItem si = ((CommonExecutionStatus)_command.getExecutionStatus()).addItem(level,_errorId);
        si.addDescription(201, null, exception.getMessage());
        // A value of -1 means the parser has no position, so the item keeps its own default.
        if ( exception.getLineNumber() != -1 ) si.setLineNumber(exception.getLineNumber());
        if ( exception.getColumnNumber() != -1 ) si.setColumnNumber(exception.getColumnNumber());
        if ( exception instanceof ElementParseException ) {
            ElementParseException epe = (ElementParseException)exception;
            // Node 102 links the item to the map file and the failing element's path, so the fault
            // can be located in the model.
            si.addNode(102
                    , ModelType.MAP.getNumValue(), _command.getResourceLocation().getFilePath()
                    , ModelType.MAP_ELEMENT.getNumValue(), epe.getIdentifyingPath());
        }
    }
}
