package org.talend.transform.runtime.common;

/**
 * Base class for interface reporting on the status of conversion operations.
 *
 */
public interface StructConversionStatus extends CommonExecutionStatus {
}
