/*
 * Converts a slash-separated Avro location into an XPath-style path by walking the given schema
 * one token at a time. toXPathLocation matches the first token against the root schema name. It
 * then passes each later token to xpathStep, which appends the matching original name and returns
 * the schema that the next token is resolved against.
 */
package org.talend.transform.avro;

import java.util.StringTokenizer;

import org.apache.avro.Schema;

/**
 * Utility class for Avro locations
 */
public class AvroLocationUtils {
    /**
     * Returns the xpath location based on the avro location
     * 
     * @param avroLoc the avro location
     * @param schema the current schema
     * @return the equivalent xpath location
     */
    public static String toXPathLocation(String avroLoc, Schema schema) {
        StringBuilder xpath = new StringBuilder();
        // StringTokenizer drops empty tokens, so leading, trailing or doubled slashes are ignored,
        // and an empty location returns an empty string.
        StringTokenizer st = new StringTokenizer(avroLoc, "/");
        // A null value means the root token has not been matched yet, so the first token takes the
        // root branch.
        Schema currentSchema = null;
        while (st.hasMoreTokens()) {
            String avroName = st.nextToken();
            if (currentSchema == null) {
                // First step
                if (avroName.equals(schema.getName())) {
                    currentSchema = schema;
                    xpath.append("/");
                    xpath.append(AvroSchemaUtils.getOriginalName(currentSchema));
                } else {
                    throw new IllegalArgumentException("First token '" + avroName
                            + "' in " + avroLoc
                            + " does not match the schema name " + schema.getName());
                }
            } else {
                // Each later step is resolved against the schema returned by the previous step.
                currentSchema = xpathStep(currentSchema, avroName, xpath);
            }
        }
        return xpath.toString();
    }

    /**
     * Process a step
     * 
     * @param schema the current schema
     * @param avroName the current step
     * @param xpath the xpath location so far
     * @return the new schema
     */
    private static Schema xpathStep(Schema schema, String avroName, StringBuilder xpath) {
        switch (schema.getType()) {
        case RECORD:
            Schema.Field field = schema.getField(avroName);
            if (field == null) {
                throw new IllegalArgumentException("Current schema "
                        + schema + " does not contain a field named "
                        + avroName);
            }
            xpath.append("/");
            xpath.append(AvroSchemaUtils.getOriginalName(field));
            return field.schema();
        case ARRAY:
            // Array and map wrappers add no path segment; the same token is resolved against the
            // element or value schema.
            return xpathStep(schema.getElementType(), avroName, xpath);
        case MAP:
            return xpathStep(schema.getValueType(), avroName, xpath);
        case UNION:
            if (AvroSchemaUtils.isOptional(schema)) {
                // An optional union is unwrapped to its mandatory type and the same token is
                // retried, so no segment is added for the union itself.
                return xpathStep(AvroSchemaUtils.getMandatorySchema(schema), avroName, xpath);
            } else {
                // Union index should be an int
                try {
                    // Other unions read the token as a zero-based alternative index, so "1"
                    // selects the second type; a negative or too-large index fails in the catch
                    // below.
                    int index = Integer.parseInt(avroName);
                    Schema altSchema = schema.getTypes().get(index);
                    xpath.append("/");
                    xpath.append(AvroSchemaUtils.getOriginalName(altSchema));
                    return altSchema;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Current schema "
                            + schema
                            + " is a union, but avro step " + avroName + " is not numeric");
                } catch (IndexOutOfBoundsException e) {
                    throw new IllegalArgumentException("Current schema "
                            + schema
                            + " is a union, but avro step " + avroName + " is not one of the alternatives");
                }
            }
        // Non-container types have no children, so null is returned.
        default:
            return null;
        }
    }

}
