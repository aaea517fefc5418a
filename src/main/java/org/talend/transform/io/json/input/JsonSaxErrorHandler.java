/*
 * Each method receives the model's avro location, the value's text or the member name, and the
 * input's public and system ids with the line and column of the problem.
 */
package org.talend.transform.io.json.input;

/**
 * Reports the problems of {@link JsonErrorHandler} with their location in the input.
 */
public interface JsonSaxErrorHandler {

    void valueDoesNotMatchObject(String avroloc, String value, String publicId, String systemId, int line, int column);

    void mandatoryMemberNotFound(String avroloc, String member, String publicId, String systemId, int line, int column);

    void unknownMemberFound(String avroloc, String member, String publicId, String systemId, int line, int column);

    void valueDoesNotMatchAnyAlternative(String avroloc, String value, String publicId, String systemId, int line,
            int column);
}
