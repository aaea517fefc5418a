/*
 * Translates Avro location strings into another notation and lists XPath-style locations in a
 * schema. convertLocation splits the location on '/', checks the first token against the root
 * schema name, then walks the schema one token at a time. The AvroLocationConverter appends output
 * for the root, each record field and each union alternative. Type wrappers, optional unions,
 * arrays and maps are passed through without consuming a token. getXPathLocations walks the whole
 * schema tree instead: it collects the path of every schema the filter accepts and uses a stack of
 * schemas on the current path to stop at recursive types.
 */
package org.talend.transform.avro;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.function.Predicate;

import org.apache.avro.Schema;

/**
 * Handle string json pointers that point to avro schema objects
 *
 * By default, we use the avro'ish json pointers, which are:
 *
 * <li>/<root_schema_name>[/<field_name>]*
 * <li>alternative index in avro unions
 *
 */
public class AvroLocationUtils {

    public static String toXPathLocation(String avroLoc, Schema schema) {
        return convertLocation(avroLoc, schema, new AvroLocationXPathConverter());
    }

    public static String convertLocation(String avroLoc, Schema schema, AvroLocationConverter converter) {
        StringBuilder buf = new StringBuilder();
        // StringTokenizer drops empty tokens, so a leading '/' or a doubled '//' adds no step, and
        // an empty location gives an empty result.
        StringTokenizer st = new StringTokenizer(avroLoc, "/");
        Schema currentSchema = null;

        while (st.hasMoreTokens()) {
            String avroName = st.nextToken();

            if (currentSchema == null) {
                if (matchRootName(avroName, schema)) {
                    currentSchema = schema;
                    converter.addRoot(buf, currentSchema);
                } else {
                    throw new IllegalArgumentException("First token '" + avroName + "' in " + avroLoc
                            + " does not match the schema name " + schema.getName());
                }
            } else {
                currentSchema = convertStep(currentSchema, avroName, buf, converter);
            }
        }

        return buf.toString();
    }

    private static boolean matchRootName(String avroName, Schema schema) {
        // A wrapped root accepts three names: its original name, the unwrapped schema's name, or
        // its own name through the final check.
        if (AvroSchemaUtils.isTypeWrapper(schema)) {
            // for wrapped schemas, the root name is either the original name,
            // or the name of the unwrapped schema
            if (avroName.equals(AvroSchemaUtils.getOriginalName(schema))) {
                return true;
            } else {
                if (avroName.equals(AvroSchemaUtils.unwrapSchema(schema).getName())) {
                    return true;
                }
            }
        }

        return avroName.equals(schema.getName());
    }

    /**
     * Returns the schema reached after consuming avroName, and appends to buf only for record
     * fields and union alternatives.
     */
    private static Schema convertStep(Schema schema, String avroName, StringBuilder buf, AvroLocationConverter converter) {

        if (AvroSchemaUtils.isTypeWrapper(schema)) {
            return convertStep(AvroSchemaUtils.unwrapSchema(schema), avroName, buf, converter);
        }

        switch (schema.getType()) {
        case RECORD:
            Schema.Field f = schema.getField(avroName);
            if (f != null) {
                converter.addField(buf, f);
                return f.schema();
            } else {
                throw new IllegalArgumentException(
                        "Current schema " + schema + " does not contain a field named " + avroName);
            }
        // Arrays and maps hand the same token on to their element or value type. For example,
        // "/R/items/name" reaches field name of the records inside the array field items.
        case ARRAY:
            // Array does not have an avro name step in the middle
            return convertStep(schema.getElementType(), avroName, buf, converter);
        case MAP:
            return convertStep(schema.getValueType(), avroName, buf, converter);
        case UNION:
            // Simple case first
            if (AvroSchemaUtils.isOptional(schema)) {
                return convertStep(AvroSchemaUtils.getMandatorySchema(schema), avroName, buf, converter);
            } else {
                try {
                    int index = Integer.parseInt(avroName);
                    // A negative or too large index makes List.get throw
                    // IndexOutOfBoundsException, which is reported below as not one of the
                    // alternatives.
                    Schema altSchema = schema.getTypes().get(index);
                    converter.addAlternative(buf, index, altSchema);
                    return altSchema;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(
                            "Current schema " + schema + " is a union, but avro step " + avroName + " is not numeric");
                } catch (IndexOutOfBoundsException e) {
                    throw new IllegalArgumentException("Current schema " + schema
                            + " is a union, but avro step " + avroName + " is not one of the alternatives");
                }
            }
        // Any other type returns null here.
        default:
            return null;
        }
    }

    public static List<String> getXPathLocations(Schema schema, Predicate<Schema> filter) {
        List<String> res = new ArrayList<>();
        // Recursion handling
        addXPathLocation(schema, "/" + AvroSchemaUtils.getOriginalName(schema), filter, res, new Stack<Schema>());
        return res;
    }

    private static List<String> addXPathLocation(Schema schema, String xpath, Predicate<Schema> filter, List<String> res,
            Stack<Schema> processing) {
        // avro unwrapping
        if (AvroSchemaUtils.isTypeWrapper(schema)) {
            return addXPathLocation(AvroSchemaUtils.unwrapSchema(schema), xpath, filter, res, processing);
        }

        // Ignore optional steps in xpaths
        if (AvroSchemaUtils.isOptional(schema)) {
            return addXPathLocation(AvroSchemaUtils.getMandatorySchema(schema), xpath, filter, res, processing);
        }

        // Array case : skip the step in xpath
        if (AvroSchemaUtils.isArray(schema)) {
            return addXPathLocation(schema.getElementType(), xpath, filter, res, processing);
        }

        // Apply filter
        if (filter.test(schema)) {
            res.add(xpath);
        }

        // Recursion handling
        if (processing.contains(schema)) {
            return res;
        }
        processing.push(schema);
        switch (schema.getType()) {
        case RECORD:
            for (Schema.Field field : schema.getFields()) {
                String fieldPath = xpath + "/" + AvroSchemaUtils.getOriginalName(field);
                // recursive call
                addXPathLocation(field.schema(), fieldPath, filter, res, processing);
            }
            break;
        case MAP:
            // A map adds an "entry" step and then the value type's original name, giving for
            // example xpath + "/entry/" + that name.
            String valuePath = xpath + "/entry/" + AvroSchemaUtils.getOriginalName(schema.getValueType());
            addXPathLocation(schema.getValueType(), valuePath, filter, res, processing);
            break;
        case UNION:
            // Each alternative adds a step named by its original name, not by its index as in
            // convertLocation.
            for (Schema altSchema : schema.getTypes()) {
                String altPath = xpath + "/" + AvroSchemaUtils.getOriginalName(altSchema);
                // recursive call
                addXPathLocation(altSchema, altPath, filter, res, processing);
            }
            break;
        default:
            break;
        }
        // Popping after the children means only ancestors block a descent; a schema reused in two
        // sibling fields is walked under both.
        processing.pop();

        return res;
    }

}
