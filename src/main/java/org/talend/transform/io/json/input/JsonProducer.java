package org.talend.transform.io.json.input;

/**
 * Receives the elements the JsonEmitter finds, as SAX-like start, value and end calls.
 */
public interface JsonProducer {

    void produceStart(String saxName);

    /**
     * @param emptyArray true for the one element standing for an empty array
     */
    void produceStart(String saxName, boolean emptyArray);

    /**
     * Starts an element holding a JSON null.
     */
    void produceStartNull(String saxName);

    /**
     * @param firstArrayItem true for a null first item of an array
     */
    void produceStartNull(String saxName, boolean firstArrayItem);

    void produceEnd(String saxName);

    /**
     * @param jsValue the value; its text is the element's content
     */
    void produceValue(String saxName, Object jsValue);
}
