/*
 * Parses YAML schema text with YamlSchemaParser and turns it into an MqlSchema through
 * MqlSchemaUtils.buildMqlSchema with a context. It writes the result back through
 * CustomSchemaBuilder, YamlSchemaBuilder and YamlSchemaWriter, and that output must match the
 * input text exactly. A second test maps bad schema texts to their error messages, most of which
 * carry a line and column, and checks that an unknown type name fails only when the MqlSchema is
 * built.
 */
package org.talend.maplang.mql.schema.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.generic.impl.GenericMqlInterpreterContextImpl;
import org.talend.maplang.mql.interpreter.generic.ioconfig.JsonYamlMqlIOConfig;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.SchemaContext;
import org.talend.maplang.mql.schema.impl.CustomSchemaBuilder;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.impl.PrimitiveMqlSchema;

/**
 * YAML schema text to MqlSchema and back, through the schema layer as FileEval (parse, then the
 * context's schema config) and YamlSchemaGenerator (CustomSchemaBuilder, then the writer) use it.
 */
class YamlSchemaTest {

    /** The context of the GENERIC interpreter with JSON data and YAML schemas, as eval -schemaType YAML makes it. */
    private static SchemaContext newContext() {
        // The first constructor argument is null; the IO config pairs JSON data with YAML schemas.
        return new GenericMqlInterpreterContextImpl(null, new JsonYamlMqlIOConfig());
    }

    private static YamlSchema parse(String yaml) {
        // The parser reads a stream, so the text is encoded as UTF-8 bytes.
        return new YamlSchemaParser().parse(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String toYaml(MqlSchema mqlSchema, SchemaContext context) {
        // The writer works on the YamlSchemaBuilder output, not on the MqlSchema directly.
        return new YamlSchemaWriter().write(new CustomSchemaBuilder<>(context, new YamlSchemaBuilder()).buildSchema(mqlSchema));
    }

    /**
     * Each line is written exactly as the writer outputs it, including quoted 'yes', '1' and '2',
     * both forms of decimal, and items: Person, which refers back to the enclosing record. The
     * empty last element makes String.join end the text with a newline.
     */
    private static final String PERSON = String.join("\n",
            "type: record",
            "name: Person",
            "fields:",
            "  - name: '`first name`'",
            "    originalName: first name",
            "    type: string",
            "  - name: age",
            "    optional: true",
            "    type: integer",
            "  - name: amount",
            "    type:",
            "      type: decimal",
            "      scale: 2",
            "  - name: price",
            "    type: decimal",
            "  - name: color",
            "    type:",
            "      type: enum",
            "      name: Color",
            "      symbols:",
            "        - RED",
            "        - 'yes'",
            "  - name: level",
            "    type:",
            "      type: enum",
            "      symbolType: integer",
            "      symbols:",
            "        - '1'",
            "        - '2'",
            "  - name: id",
            "    type:",
            "      type: choice",
            "      types:",
            "        - string",
            "        - type: record",
            "          fields:",
            "            - name: code",
            "              type: datetime",
            "  - name: props",
            "    type:",
            "      type: map",
            "      values: unknown",
            "  - name: children",
            "    optional: true",
            "    type:",
            "      type: array",
            "      items: Person",
            "");

    @Test
    void yamlSchemaGivesMqlSchemaAndBackTheSameYaml() {
        SchemaContext context = newContext();
        YamlSchema yamlSchema = parse(PERSON);
        MqlSchema person = MqlSchemaUtils.buildMqlSchema(context, yamlSchema);

        assertEquals("Person", person.getName());
        MqlSchemaField firstName = person.getField("`first name`");
        // A back-quoted field name keeps the unquoted original name apart.
        assertEquals("first name", firstName.getOriginalName());
        assertTrue(person.getField("age").isOptional());
        assertEquals(2, ((PrimitiveMqlSchema) person.getField("amount").getSchema()).getScale());
        assertEquals(SchemaType.ENUM, person.getField("color").getSchema().getSchemaType());
        assertTrue(MqlSchemaUtils.isMap(person.getField("props").getSchema(), true));
        // The items of children resolve to the Person schema itself, so the schema is recursive.
        assertSame(person, MqlSchemaUtils.unref(person.getField("children").getSchema().getItemSchema()));
        // Building registers the YAML schema in the context's cache under the MqlSchema it
        // produced.
        assertSame(yamlSchema, context.getSchemaCache().getSchema(person));

        // Exact string equality, so key order, quoting and short forms must all match the writer's
        // output.
        assertEquals(PERSON, toYaml(person, context));
    }

    @Test
    void badYamlSchemasGiveTheLineAndWhatIsWrong() {
        // Each key is a bad schema text and each value is its expected message; LinkedHashMap
        // checks them in the order written.
        Map<String, String> errors = new LinkedHashMap<>();
        errors.put("type: record\nfields:\n  - name: a\n    optinal: true\n    type: string\n",
                "Line 3, column 5: \"optinal\" is not a key of the field.");
        errors.put("name: Person\nfields: []\n", "Line 1, column 1: the schema has no \"type\" key.");
        errors.put("type: map\nitems: string\n", "Line 1, column 1: \"items\" is not a key of the map.");
        errors.put("type: record\nfields:\n  - name: a\n    type:\n      type: array\n",
                "Line 5, column 7: the array has no \"items\" key.");
        // Column 8 is the value after "scale: ", which takes up 7 characters.
        errors.put("type: decimal\nscale: two\n", "Line 2, column 8: \"two\" is not a valid value of \"scale\".");
        // A top-level YAML sequence is neither a type name nor a mapping.
        errors.put("[string, long]\n", "Line 1, column 1: a schema is a type name or a mapping with a \"type\" key.");
        // Empty text gives a message with no position.
        errors.put("", "The YAML schema is empty.");
        for (Map.Entry<String, String> error : errors.entrySet()) {
            assertEquals(error.getValue(), assertThrows(MqlSchemaException.class, () -> parse(error.getKey())).getMessage());
        }
        // Only the prefix is checked, because the rest of the message describes the unclosed flow
        // sequence.
        assertTrue(assertThrows(MqlSchemaException.class, () -> parse("type: record\nfields: [\n")).getMessage()
                .startsWith("The YAML schema is not valid YAML: "));
        // A name that is no type and no enclosing or earlier record fails in the schema layer.
        YamlSchema unknownRef = parse("type: record\nfields:\n  - name: a\n    type: Persn\n");
        // Parsing accepts the unknown name; it fails only when buildMqlSchema resolves references.
        assertEquals("Unknown schema reference \"Persn\".",
                assertThrows(MqlSchemaException.class, () -> MqlSchemaUtils.buildMqlSchema(newContext(), unknownRef)).getMessage());
    }
}
