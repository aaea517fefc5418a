package org.talend.transform.runtime.common;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * A simple object enabling one to get and update execution status and error messages. Each item added to it is a status
 * item -- which a status message/code/severity -- and most methods incrementally add to its list.
 * 
 * Each status message set includes multiple messages, which are set through StatusItem.setMessage.
 */
public interface CommonExecutionStatus {

    /**
     * Returns the very worst severity of any status items contained.
     * @see getOverallSeverity
     * @return the very worst severity of any items.
     */
    SeverityLevel getHighestSeverityLevel();

    /**
     * Add new details to status items.
     * 
     * To set messages, use StatusItem.setMessage.
     * 
     * @param severity to associate with the status item
     * @param status code
     * @param t exception from which to get message and stack trace as may be necessary
     */
    StatusItem addItem(SeverityLevel severity, int status, Throwable t);

    /**
     * Add new details to status items.
     * 
     * @param severity to associate with the status item
     * @param status code
     */
    StatusItem addItem(SeverityLevel severity, int status);

    /**
     * Create an empty status item (one not added to, but associated with, the status items).
     * 
     * To set messages, use StatusItem.setMessage.
     * 
     * @param severity to associate with the status item
     * @param status code
     */
    StatusItem createStatusItem(SeverityLevel severity, int status);

    /**
     * Get the status details; one may manipulate this directly.
     * 
     * @return list of status items
     */
    List<StatusItem> getStatusItems();

    /**
     * Get an overall severity as simple int value. This allows one to distinguish between all success, warnings, and errors
     * without doing the sort of processing associated with getHighestSeverityLevel.
     * 
     * @return an overall severity value, based on SeverityLevel
     */
    int getOverallSeverity();
    
    /**
     * Exports status to xml.
     * @param out
     * @throws IOException
     */
    void exportToXml(Writer out) throws IOException;


    /**
     *           
     * @return whether status is a success or not   
     */
    boolean isOK();

}
