package org.talend.transform.io.json.output;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

import org.talend.transform.io.config.IOConfigException;

/**
 * Creates the JsonWriter of a JsonSaxWriter.
 */
public class JsonWriterFactory {

    private JsonWriterFactory() {
    }

    /**
     * The writer is buffered with the configured capacity when one is set.
     */
    public static JsonWriter create(Writer writer, JsonWriterConfig config) {
        Writer target = config.getBufferCapacity() > 0 ? new BufferedWriter(writer, config.getBufferCapacity()) : writer;
        try {
            return new JsonWriter(target, config);
        } catch (IOException e) {
            throw new IOConfigException(e);
        }
    }
}
