/*
 * Runs DsqlTools with the GENERIC interpreter over JSON, YAML and Avro input, with or without Avro
 * or YAML schema files, and compares the text of the result file. It also runs gen-yaml to make a
 * YAML schema from a JSON sample or an .avsc file, then evaluates with that schema. Last, it
 * checks the IllegalArgumentException messages for bad option combinations. The helpers file, run
 * and eval all work in the per-test temp directory, and every command is prefixed by "test". The
 * Avro case reuses the helpers of AvroEvalTest.
 */
package org.talend.maplang.mql.interpreter.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.avro.AvroEvalTest;
import org.talend.maplang.mql.tools.DsqlTools;

/**
 * "DsqlTools eval -interpreterType GENERIC" with each data format, and "DsqlTools gen-yaml" whose
 * file "eval -schemaType YAML" reads back.
 */
class GenericEvalTest {

    /**
     * The second line has qty 0, so LINES filters it out.
     */
    private static final String ORDER_JSON = "{\"no\": \"A1\", \"price\": 12.50, \"lines\": "
            + "[{\"sku\": \"x\", \"qty\": 2}, {\"sku\": \"y\", \"qty\": 0}]}";

    /**
     * Only sku x passes the filter, and its total is 12.50 times 2, giving 25.00 without a schema.
     */
    private static final String LINES = "from in.lines as l where l.qty > 0 select { sku = l.sku, total = in.price * l.qty }";

    @TempDir
    Path dir;

    /**
     * Returns the path as a string so it can be passed straight as a command argument.
     */
    private String file(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content, StandardCharsets.UTF_8).toString();
    }

    /**
     * Prepends "test" as the first argument of every command.
     */
    private static void run(String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("test"));
        all.addAll(Arrays.asList(args));
        DsqlTools.main(all.toArray(new String[0]));
    }

    /** Runs "DsqlTools test eval -interpreterType GENERIC" and returns the text of the result file. */
    private String eval(String script, String input, String... options) throws Exception {
        // The result goes into an out subdirectory that the test does not create itself.
        Path result = dir.resolve("out/result.txt");
        List<String> args = new ArrayList<>(Arrays.asList("eval", "-interpreterType", "GENERIC", "-inputName", "in",
                "-inputFile", dir.resolve(input).toString(), "-scriptFile", file("script.dsql", script),
                "-resultFile", result.toString()));
        args.addAll(Arrays.asList(options));
        run(args.toArray(new String[0]));
        return Files.readString(result, StandardCharsets.UTF_8);
    }

    @Test
    void evalGenericAvro() throws Exception {
        // The .avsc from AvroEvalTest is passed as the input schema, and the result is read back
        // as an Avro container.
        String avsc = AvroEvalTest.writePersons(dir).toString();
        assertEquals("[{\"who\": \"Ann\", \"color\": \"RED\"}]", AvroEvalTest.eval(dir,
                "select { who = in.name, color = in.color }", "person.avro", "-interpreterType", "GENERIC",
                "-dataFormat", "AVRO", "-inputSchemaFile", avsc).toString());
        // the reader of Avro data takes its schema from the schema file only
        assertEquals("The Avro input has no schema.", assertThrows(MqlDatumException.class, () -> AvroEvalTest
                .eval(dir, "select in.name", "person.avro", "-interpreterType", "GENERIC", "-dataFormat", "AVRO"))
                .getMessage());
    }

    @Test
    void evalGenericJson() throws Exception {
        file("order.json", ORDER_JSON);
        // Without a schema the JSON price keeps its two decimals, so the total prints 25.00.
        String expected = "[{\"sku\":\"x\",\"total\":25.00}]\n";
        assertEquals(expected, eval(LINES, "order.json", "-dataFormat", "JSON"));
        // Avro schemas (the default schema type), then YAML schemas
        String avsc = file("order.avsc", "{\"type\": \"record\", \"name\": \"Order\", \"fields\": ["
                + "{\"name\": \"no\", \"type\": \"string\"}, {\"name\": \"price\", \"type\": \"double\"},"
                + "{\"name\": \"lines\", \"type\": {\"type\": \"array\", \"items\": {\"type\": \"record\", "
                + "\"name\": \"Line\", \"fields\": [{\"name\": \"sku\", \"type\": \"string\"}, {\"name\": \"qty\", \"type\": \"int\"}]}}}]}");
        // The Avro schema types price as double, so the same total prints 25.0.
        assertEquals("[{\"sku\":\"x\",\"total\":25.0}]\n", eval(LINES, "order.json", "-dataFormat", "JSON",
                "-inputSchemaFile", avsc));
        // A YAML schema typing price as a decimal of scale 2 restores 25.00; the output schema
        // describes an array of records.
        String yaml = file("order.yml", String.join("\n", "type: record", "fields:", "  - name: no", "    type: string",
                "  - name: price", "    type: {type: decimal, scale: 2}", "  - name: lines", "    type:",
                "      type: array", "      items:", "        type: record", "        fields:",
                "          - {name: sku, type: string}", "          - {name: qty, type: integer}", ""));
        String out = file("out.yaml", String.join("\n", "type: array", "items:", "  type: record", "  fields:",
                "    - {name: sku, type: string}", "    - {name: total, type: {type: decimal, scale: 2}}", ""));
        assertEquals(expected, eval(LINES, "order.json", "-dataFormat", "JSON", "-schemaType", "YAML",
                "-inputSchemaFile", yaml, "-outputSchemaFile", out));
    }

    @Test
    void evalGenericJsonWithARecordReferencedByName() throws Exception {
        file("order.json", ORDER_JSON);
        // The record type Ref is defined inside field a and reused by name for field b.
        String out = file("ref.yaml", String.join("\n", "type: record", "fields:", "  - name: a", "    type:",
                "      type: record", "      name: Ref", "      fields:", "        - {name: no, type: string}",
                "  - name: b", "    type: Ref", ""));
        // Both fields are written with the shape of Ref.
        assertEquals("{\"a\":{\"no\":\"A1\"},\"b\":{\"no\":\"A1\"}}\n", eval("select { a = { no = in.no }, b = { no = in.no } }",
                "order.json", "-dataFormat", "JSON", "-schemaType", "YAML", "-outputSchemaFile", out));
    }

    @Test
    void evalGenericYaml() throws Exception {
        // 'yes' is quoted so it is read as a string; when is a date value.
        file("order.yaml", String.join("\n", "no: A1", "price: 12.50", "when: 2024-05-01", "lines:", "  - sku: x",
                "    qty: 2", "  - sku: 'yes'", "    qty: 1", ""));
        // Totals are 12.50 times 2, giving 25.00, and 12.50 times 1, giving 12.50. The output
        // quotes 'no', 'yes' and the date.
        assertEquals(String.join("\n", "- 'no': A1", "  when: '2024-05-01'", "  sku: x", "  total: 25.00",
                "- 'no': A1", "  when: '2024-05-01'", "  sku: 'yes'", "  total: 12.50", ""),
                eval("from in.lines as l select { no = in.no, when = in.when, sku = l.sku, total = in.price * l.qty }",
                        "order.yaml", "-dataFormat", "YAML"));
        // The flow sequence is never closed; only the first line of the parser's message is
        // compared.
        file("bad.yaml", "lines: [1, 2\n");
        assertEquals("The YAML input is not valid YAML: while parsing a flow sequence",
                assertThrows(MqlDatumException.class, () -> eval("select in", "bad.yaml", "-dataFormat", "YAML"))
                        .getMessage().split("\n")[0]);
    }

    @Test
    void genYamlThenEvalWithIt() throws Exception {
        // From the JSON sample every field is optional, price becomes a decimal of scale 2 and qty
        // an integer.
        String json = file("order.json", ORDER_JSON);
        String yaml = dir.resolve("schemas/order.yaml").toString();
        run("gen-yaml", "-jsonFile", json, "-yamlFile", yaml);
        assertEquals(String.join("\n", "type: record", "fields:", "  - name: 'no'", "    optional: true", "    type: string",
                "  - name: price", "    optional: true", "    type:", "      type: decimal", "      scale: 2",
                "  - name: lines", "    optional: true", "    type:", "      type: array", "      items:",
                "        type: record", "        fields:", "          - name: sku", "            optional: true",
                "            type: string", "          - name: qty", "            optional: true",
                "            type: integer", ""), Files.readString(Path.of(yaml)));
        // Evaluating with the generated schema gives the same 25.00 as without a schema.
        assertEquals("[{\"sku\":\"x\",\"total\":25.00}]\n", eval(LINES, "order.json", "-dataFormat", "JSON",
                "-schemaType", "YAML", "-inputSchemaFile", yaml));

        String avsc = AvroEvalTest.writePersons(dir).toString();
        String personYaml = dir.resolve("person.yml").toString();
        // From the .avsc only age, the union with null, is optional; the enum keeps its name and
        // symbols.
        run("gen-yaml", "-avscFile", avsc, "-yamlFile", personYaml);
        assertEquals(String.join("\n", "type: record", "name: Person", "fields:", "  - name: name", "    type: string",
                "  - name: age", "    optional: true", "    type: integer", "  - name: tags", "    type:",
                "      type: array", "      items: string", "  - name: color", "    type:", "      type: enum",
                "      name: Color", "      symbols:", "        - RED", "        - GREEN", ""),
                Files.readString(Path.of(personYaml)));
        // Read with the generated schema, the record is written back as a single YAML mapping.
        file("person.yaml", "name: Ann\nage: 42\ntags: [a]\ncolor: GREEN\n");
        assertEquals("who: Ann\ncolor: GREEN\n", eval("select { who = in.name, color = in.color }", "person.yaml",
                "-dataFormat", "YAML", "-inputSchemaFile", personYaml));
    }

    @Test
    void configChecks() {
        // The check fails before any input is needed: order.json is never written in this test.
        assertEquals("The argument -dataFormat is mandatory with the GENERIC interpreter.",
                assertThrows(IllegalArgumentException.class, () -> eval("select in", "order.json")).getMessage());
        // The extension of the schema file must match -schemaType, and it is checked although
        // in.avsc does not exist.
        assertEquals("Invalid schema file in.avsc: a YAML schema file must have one of the extensions .yaml, .yml.",
                assertThrows(IllegalArgumentException.class, () -> eval("select in", "order.json", "-dataFormat",
                        "JSON", "-schemaType", "YAML", "-inputSchemaFile", "in.avsc")).getMessage());
        assertEquals("Invalid schema file in.yaml: an Avro schema file must have the extension .avsc.",
                assertThrows(IllegalArgumentException.class, () -> eval("select in", "order.json", "-dataFormat",
                        "AVRO", "-inputSchemaFile", "in.yaml")).getMessage());
        // gen-yaml takes exactly one source, a JSON sample or an Avro schema.
        assertEquals("Give either -jsonFile or -avscFile, not both.", assertThrows(IllegalArgumentException.class,
                () -> run("gen-yaml", "-jsonFile", "in.json", "-avscFile", "in.avsc", "-yamlFile", "out.yaml"))
                .getMessage());
    }
}
