package org.talend.transform.io.flat;

/**
 * Gives the parse-time state of elements.
 */
public interface FlatElemContext {

    FlatElemNodeExecutionTime getExecutionTimeElem(FlatElemNode delimElem);
}
