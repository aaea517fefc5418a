package org.talend.transform.camel;

import org.talend.transform.runtime.common.MapExecutionStatus;

/**
 * Unchecked exception of the TDM Camel component. When it comes from a map execution, it carries
 * the execution status of the map.
 */
public class TdmException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Execution status of the map, or null when the exception does not come from an execution.
     */
    private final transient MapExecutionStatus _status;

    public TdmException(String message, Throwable cause)
    {
        super(message, cause);
        _status = null;
    }

    public TdmException(Throwable cause)
    {
        super(cause);
        _status = null;
    }

    /**
     * The message is the text of the status.
     */
    public TdmException(MapExecutionStatus status)
    {
        super(String.valueOf(status));
        _status = status;
    }

    public TdmException(MapExecutionStatus status, Throwable cause)
    {
        super(String.valueOf(status), cause);
        _status = status;
    }

    /**
     * Returns the execution status of the map, or null if there is none.
     */
    public MapExecutionStatus getStatus()
    {
        return _status;
    }
}
