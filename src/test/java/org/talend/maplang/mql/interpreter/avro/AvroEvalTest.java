/*
 * Writes an Avro container of Person records with the avro library and runs DsqlTools eval on it
 * with the AVRO interpreter. It then reads the result container back as generic data and compares
 * its string form. writePersons and eval are public and static so GenericEvalTest can call them
 * with its own temp directory. The tests cover field access, union all, the default decimal scale,
 * array and map results, and input that is not a container.
 */
package org.talend.maplang.mql.interpreter.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.tools.DsqlTools;

/**
 * "DsqlTools eval -interpreterType AVRO" on an Avro container file made here with the avro library.
 */
public class AvroEvalTest {

    /**
     * age is a union with null, so it may be absent; color is an enum whose symbols are RED and
     * GREEN.
     */
    static final String PERSON_AVSC = "{\"type\": \"record\", \"name\": \"Person\", \"fields\": ["
            + "{\"name\": \"name\", \"type\": \"string\"}, {\"name\": \"age\", \"type\": [\"null\", \"int\"]},"
            + "{\"name\": \"tags\", \"type\": {\"type\": \"array\", \"items\": \"string\"}},"
            + "{\"name\": \"color\", \"type\": {\"type\": \"enum\", \"name\": \"Color\", \"symbols\": [\"RED\", \"GREEN\"]}}]}";

    @TempDir
    Path dir;

    /** Writes the schema file and a container of two persons (only the first is read). */
    public static Path writePersons(Path dir) throws IOException {
        // Returns the .avsc path for -inputSchemaFile options, while the container written below
        // also carries the schema.
        Path avsc = Files.writeString(dir.resolve("person.avsc"), PERSON_AVSC);
        Schema schema = new Schema.Parser().parse(PERSON_AVSC);
        Path avro = dir.resolve("person.avro");
        // Try-with-resources closes the writer, so the container is complete before any eval reads
        // it.
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<>(schema))) {
            writer.create(schema, avro.toFile());
            for (String name : new String[] { "Ann", "Bob" }) {
                GenericRecord person = new GenericData.Record(schema);
                person.put("name", name);
                person.put("age", 42);
                person.put("tags", Arrays.asList("a", "b"));
                // An enum value is built against the field's own enum schema, taken from the
                // record schema.
                person.put("color", new GenericData.EnumSymbol(schema.getField("color").schema(), "RED"));
                writer.append(person);
            }
        }
        return avsc;
    }

    /** Runs "DsqlTools test eval" on the script and returns the records of the result container. */
    public static List<Object> eval(Path dir, String script, String input, String... options) throws Exception {
        Path scriptFile = Files.writeString(dir.resolve("script.dsql"), script, StandardCharsets.UTF_8);
        File result = dir.resolve("result.avro").toFile();
        // Removes any result of an earlier call in the same directory before the tool writes a new
        // one.
        result.delete();
        // The fixed arguments come first and the caller's options, such as -interpreterType, are
        // appended after them.
        List<String> args = new ArrayList<>(Arrays.asList("test", "eval", "-inputName", "in", "-inputFile",
                dir.resolve(input).toString(), "-scriptFile", scriptFile.toString(), "-resultFile", result.toString()));
        args.addAll(Arrays.asList(options));
        DsqlTools.main(args.toArray(new String[0]));
        List<Object> values = new ArrayList<>();
        // GenericDatumReader is built without a schema, so it reads with the schema stored in the
        // result container.
        try (DataFileReader<Object> reader = new DataFileReader<>(result, new GenericDatumReader<>())) {
            reader.forEach(values::add);
        }
        return values;
    }

    @Test
    void evalAvro() throws Exception {
        writePersons(dir);
        // Only Ann appears, and older is her age 42 plus 1, giving 43.
        assertEquals("[{\"who\": \"Ann\", \"older\": 43, \"color\": \"RED\"}]", eval(dir,
                "select { who = in.name, older = in.age + 1, color = in.color }", "person.avro",
                "-interpreterType", "AVRO").toString());
        // enum fields joined by union all; a decimal of the default scale keeps integer digits
        assertEquals("[{\"c\": \"RED\"}, {\"c\": \"RED\"}]", eval(dir,
                "select { c = in.color } union all select { c = in.color }", "person.avro", "-interpreterType", "AVRO")
                .toString());
        // toDecimal('12.5') is written with a decimal schema of scale 18 and precision 36, checked
        // in the schema text.
        assertTrue(((GenericRecord) eval(dir, "select { p = toDecimal('12.5') }", "person.avro", "-interpreterType",
                "AVRO").get(0)).getSchema().toString().contains("\"scale\":18,\"precision\":36"));
    }

    @Test
    void arrayAndMapResults() throws Exception {
        // The two tags "a" and "b" give two result records, each paired with Ann's name.
        Path avsc = writePersons(dir);
        // an array of records: one datum per item, read with the given input schema
        assertEquals("[{\"tag\": \"a\", \"who\": \"Ann\"}, {\"tag\": \"b\", \"who\": \"Ann\"}]",
                eval(dir, "from in.tags as t select { tag = t, who = in.name }", "person.avro", "-interpreterType",
                        "AVRO", "-inputSchemaFile", avsc.toString()).toString());
        // a map needs the output schema file to be written
        String map = "from in.tags as t select entry { key = t, value = in.age }";
        Path mapAvsc = Files.writeString(dir.resolve("map.avsc"), "{\"type\": \"map\", \"values\": \"int\"}");
        // A TreeMap sorts the keys, and toString turns them into Java strings so the printed form
        // is stable.
        Map<String, Object> written = new TreeMap<>();
        ((Map<?, ?>) eval(dir, map, "person.avro", "-interpreterType", "AVRO", "-outputSchemaFile",
                mapAvsc.toString()).get(0)).forEach((key, value) -> written.put(key.toString(), value));
        // Each tag maps to in.age, which is 42.
        assertEquals("{a=42, b=42}", written.toString());
        // The same map script without -outputSchemaFile fails with an IOException naming the
        // missing option.
        assertEquals("The result is a map: an Avro output schema is needed to write it (use -outputSchemaFile).",
                assertThrows(IOException.class, () -> eval(dir, map, "person.avro", "-interpreterType", "AVRO"))
                        .getMessage());
    }

    @Test
    void inputThatIsNoAvroContainer() throws Exception {
        // JSON text given to the AVRO interpreter is not a container file, so eval throws
        // MqlInterpreterException.
        Files.writeString(dir.resolve("person.json"), "{\"name\": \"Ann\"}");
        assertEquals("The Avro input stream could not be read as an Avro container file.",
                assertThrows(MqlInterpreterException.class,
                        () -> eval(dir, "select in.name", "person.json", "-interpreterType", "AVRO")).getMessage());
    }
}
