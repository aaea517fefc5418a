package org.talend.maplang.mql.interpreter;

import java.io.InputStream;

import org.talend.maplang.mql.schema.MqlSchema;

/**
 * Runs an MQL script on one named input.
 *
 * @param <T> the concrete interpreter type, returned by the setters for chaining
 */
public interface MqlInterpreter<T extends MqlInterpreter<T>> {

    /**
     * @param script the MQL script text
     * @return the current interpreter
     */
    T setScript(String script);

    /**
     * @param script the stream of the MQL script text (UTF-8); read and closed on evaluation
     * @return the current interpreter
     */
    T setScript(InputStream script);

    /**
     * @param name the input name used by the script
     * @param inputStream the input data
     * @param encoding the encoding of the input data
     * @return the current interpreter
     */
    T setInput(String name, InputStream inputStream, String encoding);

    MqlInterpreter<T> setInputMqlSchema(MqlSchema mqlSchema);

    MqlInterpreter<T> setOutputMqlSchema(MqlSchema mqlSchema);

    /**
     * Defines a global variable the script can read (e.g. "$name").
     *
     * @param name the variable name
     * @param value its value
     * @return the current interpreter
     */
    T setGlobalVariable(String name, Object value);

    MqlInterpreterContext getContext();

    T self();
}
