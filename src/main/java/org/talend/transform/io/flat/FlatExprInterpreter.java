package org.talend.transform.io.flat;

import java.util.Map;

/**
 * Evaluates the schema expressions of flat elements (IS_PRESENT, UTIL, LOOP_COUNT, OFFSET,
 * LENGTH) against the values read so far.
 */
public interface FlatExprInterpreter {

    int evalLoopCount(FlatElemNode delimElem) throws FlatSaxReaderException;

    int evalOffset(FlatElemNode delimElem) throws FlatSaxReaderException;

    int evalLength(FlatElemNode delimElem) throws FlatSaxReaderException;

    boolean evalIsPresent(FlatElemNode delimElem) throws FlatSaxReaderException;

    void evalUtilExpression(FlatElemNode delimElem) throws FlatSaxReaderException;

    Map<String, Object> getVariableValues();

    void setVariableValues(Map<String, Object> variables);

    /**
     * Records the text as the value of the operand delimElem.
     */
    void recordValue(FlatElemNode delimElem, char[] text, int start, int length) throws FlatSaxReaderException;
}
