/*
 * Builds the exception message by appending the owning writer's status report, so that errors show
 * where the writer was.
 */
package org.talend.transform.io;

/**
 * Unchecked failure of a SaxWriter. Its message ends with the status of the writer.
 */
public class SaxWriterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SaxWriterException(String message, SaxWriterContextStatus status) {
        super(withStatus(message, status));
    }

    public SaxWriterException(String message, SaxWriterContextStatus status, Throwable cause) {
        super(withStatus(message, status), cause);
    }

    public SaxWriterException(SaxWriterContextStatus status, Throwable cause) {
        // The message is String.valueOf(cause), which is "null" when no cause is given.
        super(withStatus(String.valueOf(cause), status), cause);
    }

    private static String withStatus(String message, SaxWriterContextStatus status) {
        if (status == null) {
            return message;
        }
        String report;
        // A status that throws while being asked for its report leaves the message unchanged
        // instead of hiding the original failure.
        try {
            report = status.reportStatus();
        } catch (RuntimeException e) {
            // the writer is not started yet
            report = null;
        }
        // For example, "bad value" with the report "row 3" becomes "bad value [row 3]"; a null or
        // empty report adds nothing.
        return report == null || report.isEmpty() ? message : message + " [" + report + "]";
    }
}
