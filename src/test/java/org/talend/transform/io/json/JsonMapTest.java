/*
 * Runs JSON maps through the DSQL executor the way a caller does, and checks the written text and
 * the status items. Each map run goes through run, which stores the written text in the static
 * field out and returns the status. runMap sets up a stored map by its path in the "Js" project.
 * runLines builds an executor from the Lines map's configs after the caller has changed the writer
 * options. write drives JsonSaxWriter directly with SAX events spelled as short strings.
 */
package org.talend.transform.io.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.junit.jupiter.api.Test;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.JsonRepConfig;
import org.talend.transform.io.json.output.JsonSaxWriter;
import org.talend.transform.io.json.output.JsonWriterConfig;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutor;
import org.talend.transform.runtime.common.MapExecutorFactory;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.common.StructConversionStatus;
import org.talend.transform.runtime.common.StructConverter;
import org.talend.transform.runtime.common.StructConverterFactory;
import org.talend.transform.runtime.common.StructLocation;
import org.talend.transform.runtime.dsql.DSQLMapExecutor;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The JSON representation in DSQL maps (src/test/resources/__tdm/Js/Maps/orders/...) run as a caller
 * runs them, the writer options, the choice resolved by an IS_PRESENT expression, and input the
 * reader reports.
 */
class JsonMapTest {

    /**
     * Two orders with qty 10 and 12. The expected reports hold only A2, with 12 doubled to 24,
     * plus R42 taken from the run.id property that run sets.
     */
    static final String ORDERS = "{\"order\": [{\"id\": \"A1\", \"qty\": 10, \"note\": null},\n"
            + " {\"id\": \"A2\", \"qty\": 12, \"note\": null}]}";

    /**
     * Expected orders/Lines output: the null note of the input stays a JSON null.
     */
    static final String REPORT_JSON = "{\"run\":\"R42\",\"line\":[{\"ref\":\"A2\",\"double_qty\":24,\"note\":null}]}";

    /**
     * In XML the null note becomes an empty element marked xsi:nil="true".
     */
    static final String REPORT_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><report><run>R42</run>"
            + "<line><ref>A2</ref><double_qty>24</double_qty>"
            + "<note xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:nil=\"true\"></note></line></report>";

    /**
     * Text written by the most recent call of run. Each call overwrites it, so a test must read it
     * right after the run it checks.
     */
    static String out;

    /**
     * Every run gets the execution property run.id=R42, and the result is written into a fresh
     * StringWriter.
     */
    static MapExecutionStatus run(MapExecutor executor, MapLocation location, String input) {
        StringWriter writer = new StringWriter();
        MapExecutionStatus status = executor.createMapExecutionCommand(location)
                .setExecutionProperties(Map.of("run.id", "R42")).setSource(new StreamSource(new StringReader(input)))
                .setResult(new StreamResult(writer)).execute();
        // out is set before the status is returned, so a run that reports errors still leaves its
        // partial output here.
        out = writer.toString();
        return status;
    }

    static MapExecutionStatus runMap(String path, String input) {
        MapLocation location = new MapLocation("Js", path);
        // The map path serves both as the setUp name and as the path of the location.
        return run(MapExecutorFactory.forDSQL().createNew().setUp(path, location), location, input);
    }

    /** The orders/Lines map with its output rep config changed the way a caller would. */
    static String runLines(Consumer<JsonRepConfig> writerOptions, String input) throws Exception {
        ClassLoader cl = JsonMapTest.class.getClassLoader();
        // Both configs are read through the class loader from the stored Lines map's folder, so
        // the input side matches that map.
        IOConfig in = IOConfig.deserialize(cl, "__tdm/Js/Maps/orders/Lines/inprops.json");
        IOConfig outConfig = IOConfig.deserialize(cl, "__tdm/Js/Maps/orders/Lines/outprops.json");
        // The output top element's rep config is cast to JsonRepConfig and changed by the caller
        // before setUp, so the executor is built with the altered writer options.
        writerOptions.accept((JsonRepConfig) outConfig.getTopElementIOConfig().getValue().getRepConfig());
        MapLocation location = new MapLocation("Js", "orders/LinesOptions");
        DSQLMapExecutor executor = new DSQLMapExecutor();
        // Unlike the stored Lines map, this script selects every order and has no run member, so
        // each input order gives one line.
        executor.setUp("options", location, in, outConfig, null,
                "from orders as r select { line = (from r.order as o select { ref = o.id, double_qty = o.qty, note = o.note }) }");
        // Fails the test before out is returned if the run reported anything above INFO.
        assertEquals(SeverityLevel.INFO, run(executor, location, input).getHighestSeverityLevel());
        return out;
    }

    /**
     * Returns the first status item with the given code. If there is none, it throws an
     * AssertionError that carries the whole status, so the failure shows every item.
     */
    static StatusItem find(MapExecutionStatus status, int code) {
        return status.getStatusItems().stream().filter(i -> i.getCode() == code).findFirst()
                .orElseThrow(() -> new AssertionError(status.toString()));
    }

    @Test
    void jsonToJsonMap() {
        MapExecutionStatus status = runMap("orders/Lines", ORDERS);
        assertEquals(REPORT_JSON, out);
        assertEquals(SeverityLevel.INFO, status.getHighestSeverityLevel(), status::toString);
    }

    @Test
    void jsonToXmlMap() {
        MapExecutionStatus status = runMap("orders/ToXml", ORDERS);
        assertEquals(REPORT_XML, out);
        assertEquals(SeverityLevel.INFO, status.getHighestSeverityLevel(), status::toString);
    }

    @Test
    void xmlToJsonMap() {
        // The XML orders have no note, so no note member appears in the JSON output.
        MapExecutionStatus status = runMap("orders/FromXml",
                "<orders><order><id>A1</id><qty>10</qty></order><order><id>A2</id><qty>12</qty></order></orders>");
        assertEquals("{\"run\":\"R42\",\"line\":[{\"ref\":\"A2\",\"double_qty\":24}]}", out);
        assertEquals(SeverityLevel.INFO, status.getHighestSeverityLevel(), status::toString);
    }

    /** A ByteBuffer source is read from its position to its limit only. */
    @Test
    void byteBufferSourceReadWithinLimits() {
        // "XX" and "YY" are two bytes each. wrap(bytes, 2, length - 4) sets position 2 and limit
        // length - 2, so the reader sees exactly the ORDERS bytes and would fail on the extra
        // letters otherwise.
        byte[] bytes = ("XX" + ORDERS + "YY").getBytes(StandardCharsets.UTF_8);
        MapLocation location = new MapLocation("Js", "orders/Lines");
        StringWriter writer = new StringWriter();
        MapExecutionStatus status = MapExecutorFactory.forDSQL().createNew().setUp("orders/Lines", location)
                .createMapExecutionCommand(location).setExecutionProperties(Map.of("run.id", "R42"))
                .setObjectSource(ByteBuffer.wrap(bytes, 2, bytes.length - 4)).setResult(new StreamResult(writer)).execute();
        assertEquals(SeverityLevel.INFO, status.getHighestSeverityLevel(), status::toString);
        assertEquals(REPORT_JSON, writer.toString());
    }

    /** Each top-level input value is one run of the script and one output row. */
    @Test
    void writerOptionsChangeText() throws Exception {
        // two holds two top-level values on separate lines, with A2 carrying a non-null note.
        String one = "{\"order\": [{\"id\": \"A1\", \"qty\": 1, \"note\": null}]}";
        String two = one + "\n" + "{\"order\": [{\"id\": \"A2\", \"qty\": 2, \"note\": \"x\"}]}";
        // Pretty printing indents each level by two spaces and puts each member on its own line.
        assertEquals("{\n  \"line\": [\n    {\n      \"ref\": \"A1\",\n      \"double_qty\": 1,\n      \"note\": null\n    }\n  ]\n}",
                runLines(c -> c.setWriterPrettyPrint(true), one));
        // With null values omitted, the note member disappears instead of being written as null.
        assertEquals("{\"line\":[{\"ref\":\"A1\",\"double_qty\":1}]}", runLines(c -> c.setWriterOmitNullValues(true), one));
        // With no options, two top-level inputs give two rows, and the writer wraps them in one
        // JSON array.
        assertEquals("[{\"line\":[{\"ref\":\"A1\",\"double_qty\":1,\"note\":null}]},{\"line\":[{\"ref\":\"A2\",\"double_qty\":2,\"note\":\"x\"}]}]",
                runLines(c -> { }, two));
        // In newline-delimited mode, each row is written on its own line, and each line ends with
        // "\n".
        assertEquals("{\"line\":[{\"ref\":\"A1\",\"double_qty\":1,\"note\":null}]}\n{\"line\":[{\"ref\":\"A2\",\"double_qty\":2,\"note\":\"x\"}]}\n",
                runLines(c -> c.setWriterNewlineDelimitedJson(true), two));
    }

    /**
     * Both alternatives of detail have the same members: only their talend.expr.present expressions
     * on the operand kind tell them apart (struct conversion Js/Structures/payment_JSON_TO_XML).
     */
    @Test
    void isPresentExpressionChoosesAlternative() {
        StructLocation location = new StructLocation("Js", "payment");
        // One converter is set up once and reused for all three conversions below.
        StructConverter converter = StructConverterFactory.get().setUp("payment", location, "JSON", "XML", null, null);
        String prefix = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><payment>";
        for (String kind : new String[] { "card", "bank" }) {
            StringWriter writer = new StringWriter();
            converter.createStructConversionCommand(location, "JSON", "XML")
                    .setSource(new StreamSource(new StringReader("{\"kind\": \"" + kind + "\", \"detail\": {\"ref\": \"R1\"}}")))
                    .setResult(new StreamResult(writer)).convert();
            assertEquals(prefix + "<kind>" + kind + "</kind><detail><" + kind + "><ref>R1</ref></" + kind + "></detail></payment>",
                    writer.toString());
        }
        // "cash" satisfies neither present expression. The result is only a WARN, and the
        // conversion still completes.
        StructConversionStatus status = converter.createStructConversionCommand(location, "JSON", "XML")
                .setSource(new StreamSource(new StringReader("{\"kind\": \"cash\", \"detail\": {\"ref\": \"R1\"}}")))
                .setResult(new StreamResult(new StringWriter())).convert();
        assertEquals(SeverityLevel.WARN, status.getHighestSeverityLevel(), status::toString);
        assertTrue(status.toString().contains("matches no alternative of the choice /payment/detail"), status::toString);
    }

    /**
     * A member the schema does not know is a warning at the member (location tracking, orders/Lines)
     * or at the end of the value read (orders/ToXml), and the map still runs; JSON that does not parse
     * stops the run with its line and column.
     */
    @Test
    void readerProblemsInStatus() {
        String unknown = "{\"order\": [{\"id\": \"A1\", \"qty\": 10},\n {\"id\": \"A2\", \"color\": \"red\", \"qty\": 12}\n]}";
        MapExecutionStatus status = runMap("orders/Lines", unknown);
        StatusItem item = find(status, 217);
        assertEquals(SeverityLevel.WARN, item.getSeverityLevel());
        assertEquals(2, item.getLineNumber(), status::toString);
        assertEquals(15, item.getColumnNumber(), status::toString);
        assertTrue(status.toString().contains("Member \"color\" is not known by the schema of /orders/order"),
                status::toString);
        // The unknown member is skipped and the map still writes its output.
        assertEquals("{\"run\":\"R42\",\"line\":[{\"ref\":\"A2\",\"double_qty\":24}]}", out);

        item = find(runMap("orders/ToXml", unknown), 217);
        assertEquals(3, item.getLineNumber());
        assertEquals(2, item.getColumnNumber());

        status = runMap("orders/Lines", "{\"order\": [{\"id\": \"A1\", \"qty\": 10},\n {\"id\": \"A2\" \"qty\": 12}]}");
        item = find(status, 217);
        // A parse failure uses the same code 217 as the warning, but at FATAL severity.
        assertEquals(SeverityLevel.FATAL, item.getSeverityLevel());
        assertEquals(2, item.getLineNumber(), status::toString);
        assertEquals(14, item.getColumnNumber(), status::toString);
    }

    /** SAX events to the JSON writer: "<x" starts x, "/x" ends it, anything else is text. */
    static String write(String avsc, String... events) throws Exception {
        StringWriter w = new StringWriter();
        // The writer uses a default JsonWriterConfig, so only the schema shapes the output.
        JsonSaxWriter writer = new JsonSaxWriter(new Schema.Parser().parse(avsc), w, new JsonWriterConfig());
        writer.startDocument();
        for (String e : events) {
            // The element name is the event string without its first character. It is passed as
            // both local and qualified name, with an empty namespace and no attributes.
            if (e.startsWith("<")) {
                writer.startElement("", e.substring(1), e.substring(1), new AttributesImpl());
            } else if (e.startsWith("/")) {
                writer.endElement("", e.substring(1), e.substring(1));
            } else {
                // Any other string goes out as one characters call that covers the whole string.
                writer.characters(e.toCharArray(), 0, e.length());
            }
        }
        writer.endDocument();
        return w.toString();
    }

    /** Items of a nullable type and items that are arrays keep their values. */
    @Test
    void writerArrayItems() throws Exception {
        // The items are a union of null and string. The values come out as plain JSON strings, not
        // wrapped by union branch.
        String out = write("{\"type\":\"array\",\"items\":[\"null\",\"string\"]}",
                "<array", "<i", "x", "/i", "<i", "y", "/i", "/array");
        assertTrue(out.contains("[\"x\",\"y\"]"), out);
        // i elements are the outer items and j elements the inner ints. The first i holds 1 and 2,
        // the second holds 3.
        out = write("{\"type\":\"array\",\"items\":{\"type\":\"array\",\"items\":\"int\"}}",
                "<array", "<i", "<j", "1", "/j", "<j", "2", "/j", "/i", "<i", "<j", "3", "/j", "/i", "/array");
        assertTrue(out.contains("[[1,2],[3]]"), out);
    }

    /** Text of an element nested in a primitive is skipped with the element. */
    @Test
    void writerSkipsTextUnderPrimitive() throws Exception {
        // b lies inside the string field a, so b's text y is dropped along with b, while a's own
        // text x is kept.
        assertEquals("{\"a\":\"x\"}", write("{\"type\":\"record\",\"name\":\"R\",\"fields\":[{\"name\":\"a\",\"type\":\"string\"}]}",
                "<R", "<a", "<b", "y", "/b", "x", "/a", "/R"));
    }
}
