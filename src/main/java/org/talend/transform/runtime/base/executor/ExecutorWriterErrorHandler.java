package org.talend.transform.runtime.base.executor;

import org.talend.transform.io.SaxWriterError;
import org.talend.transform.io.SaxWriterErrorHandler;
import org.talend.transform.runtime.common.CommonExecutionStatus;
import org.talend.transform.runtime.common.ResourceExecutionCommand;
import org.talend.transform.runtime.common.SeverityLevel;

/**
 * Records each writer error and warning as a status item (code 217) on the command, with the
 * writer's message as description. Neither callback throws, so writing goes on.
 */
public class ExecutorWriterErrorHandler implements SaxWriterErrorHandler {
    private static final int WRITER_ERROR_ID = 217;
    private final ResourceExecutionCommand<?,?> _command;

    public ExecutorWriterErrorHandler(ResourceExecutionCommand<?,?> command) {
        _command = command;
    }

    @Override
    public void warning(SaxWriterError warning) {
        addStatusItem(SeverityLevel.WARN, warning);
    }

    @Override
    public void error(SaxWriterError error) {
        addStatusItem(SeverityLevel.ERROR, error);
    }

    private void addStatusItem(SeverityLevel level, SaxWriterError error) {
        ((CommonExecutionStatus)_command.getExecutionStatus()).addItem(level, WRITER_ERROR_ID)
                .addDescription(201, error.getMessage());
    }
}
