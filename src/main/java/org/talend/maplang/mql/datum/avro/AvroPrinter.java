package org.talend.maplang.mql.datum.avro;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericEnumSymbol;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.Utf8;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.ExprValueImpl;
import org.talend.maplang.mql.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.schema.avro.AvroUtils;

/**
 * Renders Avro generic data as JSON-like text, either compact or pretty (newlines plus three-space
 * indents). String content, including quotes and backslashes, is written as-is.
 */
public class AvroPrinter {

    private static final String SPACE = " ";
    private static final String TAB = "   ";
    private static final String OPENING_CURLY_BRACKET = "{";
    private static final String CLOSING_CURLY_BRACKET = "}";
    private static final String OPENING_SQUARE_BRACKET = "[";
    private static final String CLOSING_SQUARE_BRACKET = "]";
    private static final String ASSIGN = ":";
    private static final String COMMA = ",";
    private static final String QUOTE = "\"";

    private boolean pretty;

    public AvroPrinter() {
        this(false);
    }

    public AvroPrinter(boolean pretty) {
        this.pretty = pretty;
    }

    /**
     * Printing starts at depth 0. The schema may be null, in which case logical types are not
     * applied.
     */
    public String print(Object value, Schema schema) {
        StringBuilder buf = new StringBuilder();
        print(buf, value, schema, 0);
        return buf.toString();
    }

    /**
     * Print a JSON representation of the data.
     */
    private void print(StringBuilder buf, Object value, Schema schema, int indent) {
        // Dispatch follows the value's runtime class, not the schema. Records and enums ignore the
        // schema argument, and records use their own schema.
        if (value instanceof GenericRecord) {
            printRecord(buf, (GenericRecord) value, indent);
        } else if (value instanceof GenericArray) {
            printArray(buf, (GenericArray<?>) value, indent);
        } else if (value instanceof GenericEnumSymbol) {
            printEnum(buf, (GenericEnumSymbol<?>) value, indent);
        } else if (value instanceof Map) {
            printMap(buf, (Map<String, Object>) value, schema, indent);
        } else {
            printPrimitive(buf, value, schema, indent);
        }
    }

    /**
     * Print the Enum representation. Enum are represented by their name.
     * 
     * @param  buf       Buffer that should be used to build the result.
     * @param  enumValue Enum to print.
     */
    private void printEnum(StringBuilder buf, GenericEnumSymbol<?> enumValue, int indent) {
        printString(buf, enumValue.toString());
    }

    /**
     * Print this GenericRecord content.
     * 
     * @param  buf    Buffer that should be used to build the result.
     * @param  record Current record. Can not be null.
     * @param  indent Current indentation.
     */
    private void printRecord(StringBuilder buf, GenericRecord record, int indent) {
        // Example with fields a=1 and b="x": compact prints {"a": 1, "b": "x"}. Pretty prints {,
        // then one line per field ("a" : 1, and "b" : "x"), each indented three spaces, then } at
        // the caller's depth.
        buf.append(OPENING_CURLY_BRACKET);
        if (pretty) {
            newLine(buf);
        }
        Schema recordSchema = record.getSchema();
        List<Field> fields = recordSchema.getFields();
        int size = fields.size();
        int index = 0;
        // Handle the fields.
        for (Field field : fields) {
            String name = field.name();
            Object value = record.get(name);
            // The optional wrapper is removed so that logical types inside it still reach
            // printValue.
            Schema fieldSchema = removeOptional(field.schema());
            printRecordField(buf, name, value, fieldSchema, indent + 1);
            if (index < size - 1) {
                // Not the last field.
                comma(buf);
                if (pretty) {
                    newLine(buf);
                } else {
                    space(buf);
                }
            }
            index++;
        }
        // Unlike printMap, this newline is unconditional, so an empty record prints "{\n\n}" in
        // pretty mode.
        if (pretty) {
            newLine(buf);
        }
        indent(buf, indent);
        buf.append(CLOSING_CURLY_BRACKET);
    }

    /**
     * Print a record mapped by its name.
     * 
     * @param  buf    Buffer that should be used to build the result.
     * @param  name   Name of the record field.
     * @param  value  Value of the record field.
     * @param  schema Schema for this field.
     * @param  indent Current indentation.
     */
    private void printRecordField(StringBuilder buf, String name, Object value, Schema schema, int indent) {
        // The caller passes an already incremented depth. The value is printed at that same depth,
        // so its closing bracket lines up with the field name.
        indent(buf, indent);
        printString(buf, name);
        // Pretty mode puts spaces on both sides of the colon ("a" : 1); compact mode puts one only
        // after it ("a": 1).
        if (pretty) {
            space(buf);
        }
        assign(buf);
        space(buf);
        print(buf, value, schema, indent);
    }

    /**
     * Print this GenericArray content.
     * 
     * @param  buf    Buffer that should be used to build the result.
     * @param  array  Current array. Can not be null.
     * @param  indent Current indentation.
     */
    private void printArray(StringBuilder buf, GenericArray<?> array, int indent) {
        // Arrays of scalars stay on one line; arrays of containers put one item per line.
        if (isArrayOfPrimitive(array)) {
            printArrayLine(buf, array, indent);
        } else {
            printArrayHierarchy(buf, array, indent);
        }
    }

    private void printMap(StringBuilder buf, Map<String, Object> map, Schema schema, int indent) {
        Schema valueSchema = null;
        // For a union, the branch matching the map is picked with GenericData.resolveUnion, which
        // throws UnresolvedUnionException if no branch fits.
        if (schema == null) {
            valueSchema = null;
        } else if (AvroSchemaUtils.isChoice(schema)) {
            int index = GenericData.get().resolveUnion(schema, map);
            Schema resolvedSchema = schema.getTypes().get(index);
            valueSchema = resolvedSchema.getValueType();
        } else {
            valueSchema = schema.getValueType();
        }

        buf.append(OPENING_CURLY_BRACKET);
        if (pretty) {
            newLine(buf);
        }
        int size = map.size();
        int index = 0;
        // Entries appear in the map's own iteration order, not sorted. All entries share the same
        // value schema.
        for (Entry<?, Object> mapEntry : map.entrySet()) {
            String name = String.valueOf(mapEntry.getKey());
            Object value = mapEntry.getValue();
            Schema fieldSchema = valueSchema == null ? null : removeOptional(valueSchema);
            printRecordField(buf, name, value, fieldSchema, indent + 1);
            if (index < size - 1) {
                // Not the last field.
                comma(buf);
                if (pretty) {
                    newLine(buf);
                } else {
                    space(buf);
                }
            }
            index++;
        }
        // The size guard makes an empty map print "{\n}" rather than "{\n\n}" in pretty mode.
        if (pretty && size > 0) {
            newLine(buf);
        }
        indent(buf, indent);
        buf.append(CLOSING_CURLY_BRACKET);
    }

    /**
     * Print this GenericArray content in one line.
     * 
     * @param  buf    Buffer that should be used to build the result.
     * @param  array  Array to print.
     * @param  indent Current indentation.
     */
    private void printArrayLine(StringBuilder buf, GenericArray<?> array, int indent) {
        // Example with items 1, 2, 3: pretty prints [ 1, 2, 3 ], compact prints [1, 2, 3]. An
        // empty array in pretty mode prints "[  ]".
        Schema itemSchema = removeOptional(array.getSchema().getElementType());
        buf.append(OPENING_SQUARE_BRACKET);
        if (pretty) {
            space(buf);
        }
        int size = array.size();
        for (int i = 0; i < size; i++) {
            Object item = array.get(i);
            // Items keep the caller's depth because they never break onto new lines.
            print(buf, item, itemSchema, indent);
            // Checks if it is the last element
            if (i < size - 1) {
                comma(buf);
                space(buf);
            }
        }
        if (pretty) {
            space(buf);
        }
        buf.append(CLOSING_SQUARE_BRACKET);
    }

    /**
     * Print this GenericArray content.
     * 
     * @param  buf    Buffer that should be used to build the result.
     * @param  array  Array to print.
     * @param  indent Current indentation.
     */
    private void printArrayHierarchy(StringBuilder buf, GenericArray<?> array, int indent) {
        Schema itemSchema = removeOptional(array.getSchema().getElementType());
        buf.append(OPENING_SQUARE_BRACKET);
        if (pretty) {
            newLine(buf);
        }
        int size = array.size();
        for (int i = 0; i < size; i++) {
            Object item = array.get(i);
            // Indentation is written here because nested records and arrays never indent their own
            // opening bracket.
            indent(buf, indent + 1);
            print(buf, item, itemSchema, indent + 1);
            if (i < size - 1) {
                // The current element is not the last one.
                comma(buf);
                if (pretty) {
                    newLine(buf);
                } else {
                    space(buf);
                }
            }
        }
        if (pretty) {
            newLine(buf);
        }
        indent(buf, indent);
        buf.append(CLOSING_SQUARE_BRACKET);
    }

    /**
     * Check if the array is an array of primitive.
     * 
     * @param  array Array to check if it should be in one line.
     * @return True if the array is composed of primitive, false otherwise.
     */
    private boolean isArrayOfPrimitive(GenericArray<?> array) {
        // Any union that is not removed as optional counts as non-primitive, so its array is
        // printed one item per line even if every branch is scalar. Enums, fixed and scalar types
        // print on one line.
        Schema itemSchema = removeOptional(array.getSchema().getElementType());
        switch (itemSchema.getType()) {
        case ARRAY:
        case MAP:
        case RECORD:
        case UNION:
            return false;
        default:
            return true;
        }
    }

    /**
     * Print a primitive data type.
     * 
     * @param  buf    Buffer that should be used to build the result.
     * @param  value  Value to print.
     * @param  schema Schema associated to the value.
     * @param  indent Current indentation.
     */
    private void printPrimitive(StringBuilder buf, Object value, Schema schema, int indent) {
        printValue(buf, value, schema);
    }

    /**
     * Print a string. Warning Avro strings can contain any UTF-8 character. Unicode characters are not escaped but
     * written like it is in the value.
     * 
     * @param  buf   Buffer that should be used to build the result.
     * @param  value Value to print.
     */
    private void printString(StringBuilder buf, String value) {
        appendString(buf, value);
    }

    /**
     * Print a value based on its Java class. Depending on its Java class, it will print it as String or Java primitive
     * type. This method avoid code duplication.
     * 
     * @param  buf   Buffer that should be used to build the result.
     * @param  value Value to print.
     */
    private void printValue(StringBuilder buf, Object value, Schema schema) {
        if (value instanceof String) {
            appendString(buf, (String) value);
        } else if (value instanceof Utf8) {
            // Utf8 is converted so that it is quoted like a String. Without this branch it would
            // fall through and be printed unquoted.
            appendString(buf, ((Utf8) value).toString());
        } else if (value instanceof ByteBuffer) {
            // Find the decimal schema from the Avro schema.
            Schema decimalSchema = null;
            if (schema != null) {
                if (AvroSchemaUtils.isUnion(schema)) {
                    List<Schema> types = schema.getTypes();
                    decimalSchema = types.stream().filter(type -> AvroSchemaUtils.isDecimal(type)).findFirst()
                            .orElse(null);
                } else if (AvroSchemaUtils.isDecimal(schema)) {
                    decimalSchema = schema;
                }
            }
            // Write decimal to output.
            if (schema != null && decimalSchema != null) {
                BigDecimal decimal = AvroUtils.bytesToDecimal((ByteBuffer) value, decimalSchema);
                buf.append(decimal);
            } else {
                // Write byte buffer to output.
                ByteBuffer bytes = ((ByteBuffer) value).duplicate();
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                ExprValue exprValue = new ExprValueImpl(data);
                buf.append(exprValue.stringValue());
            }
        } else if (value instanceof Integer) {
            // Write integer, date or time to output.
            if (schema != null) {
                if (AvroSchemaUtils.isDate(schema)) {
                    buf.append(AvroUtils.integerToDate((int) value));
                } else if (AvroSchemaUtils.isTime(schema)) {
                    buf.append(AvroUtils.integerToTime((int) value));
                } else {
                    buf.append(Integer.toString((int) value));
                }
            } else {
                buf.append(Integer.toString((int) value));
            }
        } else if (value instanceof Long) {
            // Write long or datetime to output.
            if (schema != null && AvroSchemaUtils.isDateTime(schema)) {
                buf.append(AvroUtils.longToDateTime((long) value));
            } else {
                buf.append(Long.toString((long) value));
            }
        } else {
            // Every other value goes through StringBuilder.append(Object), so null prints as null
            // and booleans and floating-point numbers print via toString.
            buf.append(value);
        }
    }

    /**
     * Print a string. Warning Avro strings can contain any UTF-8 character. Unicode characters are not escaped but
     * written like it is in the value.
     * 
     * @param  buf   Buffer that should be used to build the result.
     * @param  value Value to print.
     */
    private void appendString(StringBuilder buf, String value) {
        buf.append(QUOTE);
        buf.append(value);
        buf.append(QUOTE);
    }

    /**
     * Indent at the given depth.
     * 
     * @param buf   Buffer that should be used to build the result.
     * @param depth Indentation depth.
     */
    private void indent(StringBuilder buf, int depth) {
        if (pretty) {
            for (int i = 0; i < depth; i++) {
                buf.append(TAB);
            }
        }
    }

    /**
     * Add a comma to the buffer.
     * 
     * @param buf Buffer that should be used to build the result.
     */
    private void comma(StringBuilder buf) {
        buf.append(COMMA);
    }

    /**
     * Add a space to the buffer.
     * 
     * @param buf Buffer that should be used to build the result.
     */
    private void space(StringBuilder buf) {
        buf.append(SPACE);
    }

    /**
     * Add an assign to the buffer.
     * 
     * @param buf Buffer that should be used to build the result.
     */
    private void assign(StringBuilder buf) {
        buf.append(ASSIGN);
    }

    /**
     * Go to a new line.
     * 
     * @param buf Buffer that should be used to build the result.
     */
    private void newLine(StringBuilder buf) {
        buf.append("\n");
    }

    /**
     * A schema that is not optional is returned unchanged.
     */
    private Schema removeOptional(Schema schema) {
        return AvroSchemaUtils.isOptional(schema) ? AvroSchemaUtils.getOptionalSchema(schema) : schema;
    }

}
