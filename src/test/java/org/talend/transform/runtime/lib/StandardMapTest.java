/*
 * Runs standard maps the way a caller does: each test gets a fresh executor from executor(),
 * builds a command from it with a stream source and result or with an object source, and checks
 * the exact output and the status. The tests cover a query that filters and reshapes, output
 * written to a path taken from an execution property, the copying iso map, and a compile error and
 * a run error reported in the status. A last test checks that RuntimeSupport exposes the execution
 * properties and value sets only while execute runs.
 */
package org.talend.transform.runtime.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.transform.runtime.common.MapExecutionCommand;
import org.talend.transform.runtime.common.MapExecutionException;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutor;
import org.talend.transform.runtime.common.MapExecutorFactory;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.RuntimeSupport;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;

/**
 * Standard (XQuery) maps of src/test/resources/__tdm/Std/Maps/orders run as a caller runs them,
 * through MapExecutorFactory.forStandard().
 */
class StandardMapTest {

    /**
     * Each location names a map folder in the Std project and is passed both to setUp and to
     * createMapExecutionCommand.
     */
    static final MapLocation BIG = new MapLocation("Std", "orders/Big");

    static final MapLocation COPY = new MapLocation("Std", "orders/Copy");

    static final MapLocation BROKEN = new MapLocation("Std", "orders/Broken");

    static final MapLocation CHECK = new MapLocation("Std", "orders/Check");

    static final MapLocation DYNAMIC = new MapLocation("Std", "orders/Dynamic");

    /**
     * A1 is ann's order with total 250.5; A2 is bob's order with total 20.
     */
    static final String ORDERS = "<orders><order><id>A1</id><customer>ann</customer><total>250.5</total></order>"
            + "<order><id>A2</id><customer>bob</customer><total>20</total></order></orders>";

    /**
     * Only A1 appears in the output, with its id as the ref attribute and ann written as ANN.
     */
    static final String BIG_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<big><order ref=\"A1\"><who>ANN</who></order></big>";

    /**
     * Each call builds and sets up a new executor, so tests share no executor state.
     */
    static MapExecutor executor(String id, MapLocation location) {
        return MapExecutorFactory.forStandard().createNew().setUp(id, location);
    }

    /**
     * Feeds ORDERS as a stream source, writes into the given writer and returns the status of that
     * single run.
     */
    static MapExecutionStatus run(MapExecutor executor, MapLocation location, StringWriter out) {
        return executor.createMapExecutionCommand(location).setSource(new StreamSource(new StringReader(ORDERS)))
                .setResult(new StreamResult(out)).execute();
    }

    @Test
    void queryFiltersAndReshapes() throws Exception {
        MapExecutor executor = executor("big", BIG);
        // An executor from forStandard() must report the standard runtime.
        assertTrue(executor.isStandardRuntime());
        StringWriter out = new StringWriter();
        MapExecutionStatus status = run(executor, BIG, out);
        assertEquals(BIG_XML, out.toString());
        assertEquals(SeverityLevel.INFO, status.getHighestSeverityLevel(), status::toString);

        // A second run on the same executor, with an object source and stream output, must give
        // the same text.
        try (InputStream in = executor.createMapExecutionCommand(BIG).setObjectSource(ORDERS).executeToStream()) {
            assertEquals(BIG_XML, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Without a result, the output goes to the file the root element names, here a path with a space. */
    @Test
    void dynamicOutputPath(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("a b.xml");
        // No result is set, so the target comes from the "out" property, which the map's root
        // element refers to.
        MapExecutionStatus status = executor("dynamic", DYNAMIC).createMapExecutionCommand(DYNAMIC)
                .setExecutionProperties(Map.of("out", file.toString())).setObjectSource(ORDERS).execute();
        assertEquals(SeverityLevel.INFO, status.getHighestSeverityLevel(), status::toString);
        // Files.readString decodes as UTF-8, the same encoding the declaration names.
        assertEquals(BIG_XML, Files.readString(file));
    }

    /** The marker file isomap: the input goes to the writer unchanged, the query is never compiled. */
    @Test
    void isoMapCopiesWithoutQuery() throws Exception {
        MapExecutor executor = executor("copy", COPY);
        StringWriter out = new StringWriter();
        MapExecutionStatus status = run(executor, COPY, out);
        // The output is the input with an XML declaration added in front and nothing else changed.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + ORDERS, out.toString());
        assertEquals(SeverityLevel.INFO, status.getHighestSeverityLevel(), status::toString);

        // The stream form must match the writer form exactly.
        try (InputStream in = executor.createMapExecutionCommand(COPY).setObjectSource(ORDERS).executeToStream()) {
            assertEquals(out.toString(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A query that does not compile: a status item with its line and the text of that line. */
    @Test
    void compileErrorInStatus() {
        MapExecutor executor = executor("broken", BROKEN);
        StringWriter out = new StringWriter();
        MapExecutionStatus status = run(executor, BROKEN, out);
        // The item is selected by its query line, 3, not by its code; if no item has that line,
        // the whole status is shown.
        StatusItem item = status.getStatusItems().stream().filter(i -> i.getLineNumber() == 3).findFirst()
                .orElseThrow(() -> new AssertionError(status.toString()));
        assertEquals(202, item.getCode());
        assertEquals(44, item.getColumnNumber());
        // The status quotes the faulty line, which has a dangling + after $o/total.
        assertTrue(status.toString().contains("return <order ref=\"{$o/id}\">{ $o/total + }</order>"),
                status::toString);
        // Greater than WARN means ERROR or FATAL.
        assertTrue(status.getHighestSeverityLevel().isGreaterThan(SeverityLevel.WARN), status::toString);
        // A query that fails to compile writes nothing to the result.
        assertEquals("", out.toString());

        executor.setExceptionThreshold(SeverityLevel.WARN);
        // With the threshold lowered to WARN, the same compile error throws instead of only being
        // reported.
        assertThrows(MapExecutionException.class, () -> run(executor, BROKEN, new StringWriter()));
    }

    /** A dynamic error of the query (fn:error) in the run on the stream's thread: a fatal item of the status. */
    @Test
    void runErrorInStatus() throws Exception {
        // The command is kept because its status is read after the stream has been drained and
        // closed.
        MapExecutionCommand command = executor("check", CHECK).createMapExecutionCommand(CHECK)
                .setObjectSource(ORDERS);
        try (InputStream in = command.executeToStream()) {
            // Reading to the end drives the whole run, so the error is raised while the output is
            // being produced.
            in.readAllBytes();
        }
        MapExecutionStatus status = command.getExecutionStatus();
        assertEquals(SeverityLevel.FATAL, status.getHighestSeverityLevel(), status::toString);
        // The text comes from the fn:error call in the Check query.
        assertTrue(status.toString().contains("order under 50"), status::toString);
    }

    /**
     * The runtime context is bound for the run only: Java code running during the run (here the
     * Writer of the result) reads the execution properties and the value sets of
     * xqueryrunconfig.json; after the run nothing is bound.
     */
    @Test
    void runtimeContextDuringRun() {
        List<Object> seen = new ArrayList<>();
        // Overrides both write overloads so the probe runs whichever overload the serializer
        // calls, and it runs inside execute.
        StringWriter out = new StringWriter() {
            @Override
            public void write(String str, int off, int len) {
                probe();
                super.write(str, off, len);
            }

            @Override
            public void write(char[] cbuf, int off, int len) {
                probe();
                super.write(cbuf, off, len);
            }

            void probe() {
                // Only the first write records anything, so seen ends with exactly two entries.
                if (seen.isEmpty()) {
                    seen.add(RuntimeSupport.getExecProperty("run.id"));
                    seen.add(RuntimeSupport.getRuntimeContext().getValueSets());
                }
            }
        };
        MapExecutor executor = executor("props", BIG);
        executor.createMapExecutionCommand(BIG).setExecutionProperties(Map.of("run.id", "R42"))
                .setSource(new StreamSource(new StringReader(ORDERS))).setResult(new StreamResult(out)).execute();
        // R42 comes from the execution property, and the single value set EUR, USD comes from
        // xqueryrunconfig.json.
        assertEquals(List.of("R42", List.of(List.of("EUR", "USD"))), seen);
        assertEquals(BIG_XML, out.toString());
        // Once execute has returned, the calling thread has no runtime context bound.
        assertNull(RuntimeSupport.getRuntimeContext());
    }
}
