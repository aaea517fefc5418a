package org.talend.transform.runtime.common;

/**
 * Status of a map execution: the list of status items added while the map ran.
 */
public interface MapExecutionStatus extends CommonExecutionStatus {
}
