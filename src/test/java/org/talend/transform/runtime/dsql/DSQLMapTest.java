/*
 * Runs the DSQL map executor the way a caller does: an executor comes from
 * MapExecutorFactory.forDSQL() or is built directly, is set up for a map location, and each run
 * goes through a command that carries execution properties, a source and a result, then returns a
 * MapExecutionStatus. The tests check exact output for stream, object and byte sources, and that
 * script and parse errors appear as status items with a code, a severity and a position. They also
 * check that raising the exception threshold turns those errors into MapExecutionException. One
 * test feeds XML straight into MavroSaxWriter with no executor at all. The last test starts an
 * embedded Felix framework and reads the factory's private registration list by reflection while
 * the bundle is started and after it is stopped.
 */
package org.talend.transform.runtime.dsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.mavro.MavroSaxWriter;
import org.talend.transform.runtime.common.MapExecutionCommand;
import org.talend.transform.runtime.common.MapExecutionException;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutor;
import org.talend.transform.runtime.common.MapExecutorFactory;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The DSQL map of the README (src/test/resources/__tdm/Shop/Maps/orders/Report) run as a caller
 * runs it, its error paths, and the bundle activator in an OSGi framework.
 */
class DSQLMapTest {

    /**
     * The same location is passed both to setUp and to createMapExecutionCommand.
     */
    static final MapLocation REPORT = new MapLocation("Shop", "orders/Report");

    /**
     * Two orders, with quantities 10 and 12.
     */
    static final String ORDERS = "<orders><order><id>A1</id><qty>10</qty></order>"
            + "<order><id>A2</id><qty>12</qty></order></orders>";

    /**
     * Compared byte for byte, XML declaration included; it holds one line, for A2, whose 12
     * appears doubled as 24, and the run value R42 equals the run.id property that command sets.
     */
    static final String REPORT_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><report><run>R42</run>"
            + "<line><ref>A2</ref><double_qty>24</double_qty></line></report>";

    /**
     * Every command built here carries run.id=R42, so the expected output can rely on that value.
     */
    static MapExecutionCommand command(MapExecutor executor, MapLocation location) {
        return executor.createMapExecutionCommand(location).setExecutionProperties(Map.of("run.id", "R42"));
    }

    /** An XML attribute that does not convert skips its element only; later items and fields keep their place. */
    @Test
    void badAttributeSkipsOnlyItsElement() throws Exception {
        // Under this schema qty is a nullable int inside an invisible Attributes record, id is a
        // nullable string, and run is a field placed after the order array.
        Schema schema = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"orders\",\"fields\":["
                + "{\"name\":\"order\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"order\",\"fields\":["
                + "{\"name\":\"Attributes\",\"talend.field.invisible\":\"true\",\"type\":[\"null\",{\"type\":\"record\","
                + "\"name\":\"attrs\",\"fields\":[{\"name\":\"qty\",\"type\":[\"null\",\"int\"]}]}]},"
                + "{\"name\":\"id\",\"type\":[\"null\",\"string\"]}]}}},{\"name\":\"run\",\"type\":[\"null\",\"string\"]}]}");
        ObjectResult result = new ObjectResult();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(new MavroSaxWriter(schema, result));
        // The second order's qty "x" cannot become an int, and a third order and the run element
        // follow it.
        reader.parse(new InputSource(new StringReader("<orders><order qty=\"1\"><id>A1</id></order>"
                + "<order qty=\"x\"><id>A2</id></order><order qty=\"3\"><id>A3</id></order><run>R42</run></orders>")));
        String mavro = result.getObject().toString();
        // The third order must still close the array with qty 3 and id A3, and the record must
        // still end with run R42; the message argument prints the whole Mavro text if the check
        // fails.
        assertTrue(mavro.contains("{\"Attributes\": {\"qty\": 3}, \"id\": \"A3\"}]") && mavro.endsWith("\"run\": \"R42\"}]"), mavro);
    }

    @Test
    void readmeMapExecutes() {
        // setUp returns the executor, so creation and setup chain into one expression.
        MapExecutor executor = MapExecutorFactory.forDSQL().createNew().setUp("readme", REPORT);
        StringWriter out = new StringWriter();
        MapExecutionStatus status = command(executor, REPORT).setSource(new StreamSource(new StringReader(ORDERS)))
                .setResult(new StreamResult(out)).execute();
        assertEquals(REPORT_XML, out.toString());
        // INFO as the highest level means the run reported no item at WARN or above.
        assertEquals(SeverityLevel.INFO, status.getHighestSeverityLevel());
    }

    @Test
    void readmeMapToStreamWithObjectSource() throws Exception {
        MapExecutor executor = MapExecutorFactory.forDSQL().createNew().setUp("stream", REPORT);
        // executeToStream hands the output back as an InputStream, and try-with-resources closes
        // it after reading.
        try (InputStream in = command(executor, REPORT).setObjectSource(ORDERS).executeToStream()) {
            assertEquals(REPORT_XML, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A second command on the same executor takes a byte array source and writes to an
        // OutputStream, so one executor serves several runs.
        command(executor, REPORT).setObjectSource(ORDERS.getBytes(StandardCharsets.UTF_8)).setObjectResult(bytes)
                .execute();
        // The bytes are decoded as UTF-8, the encoding named in the expected declaration.
        assertEquals(REPORT_XML, bytes.toString(StandardCharsets.UTF_8));
    }

    /** The in-memory form, with a script that names no such input field: an item of the status. */
    @Test
    void scriptErrorInStatus() throws Exception {
        ClassLoader cl = getClass().getClassLoader();
        // The Report map's input and output configs are reused, so the only difference from Report
        // is the script passed to setUp.
        IOConfig in = IOConfig.deserialize(cl, "__tdm/Shop/Maps/orders/Report/inprops.json");
        IOConfig out = IOConfig.deserialize(cl, "__tdm/Shop/Maps/orders/Report/outprops.json");
        MapLocation location = new MapLocation("Shop", "orders/Broken");
        DSQLMapExecutor executor = new DSQLMapExecutor();
        // The script reads o.nosuch, a field the input config does not define.
        executor.setUp("broken", location, in, out, null,
                "from orders as r select { line = (from r.order as o select { ref = o.id, double_qty = o.nosuch }) }");
        MapExecutionStatus status = command(executor, location).setSource(new StreamSource(new StringReader(ORDERS)))
                .setResult(new StreamResult(new StringWriter())).execute();
        // find fails with the full status text if no item carries code 328.
        StatusItem item = find(status, 328);
        assertEquals(SeverityLevel.ERROR, item.getSeverityLevel());
        assertTrue(status.toString().contains("Invalid path: o.nosuch"), status::toString);

        // With the threshold lowered to WARN, the same ERROR item makes execute throw instead of
        // only being recorded in the status.
        executor.setExceptionThreshold(SeverityLevel.WARN);
        assertThrows(MapExecutionException.class, () -> command(executor, location)
                .setSource(new StreamSource(new StringReader(ORDERS))).setResult(new StreamResult(new StringWriter()))
                .execute());
    }

    /** Input the reader cannot read: an item with the line and column of the fault. */
    @Test
    void unreadableInputInStatus() {
        MapExecutor executor = MapExecutorFactory.forDSQL().createNew().setUp("unreadable", REPORT);
        String bad = "<orders><order><id>A1</id><qty>12</qty></order>\n<order></orders>";
        MapExecutionStatus status = command(executor, REPORT).setSource(new StreamSource(new StringReader(bad)))
                .setResult(new StreamResult(new StringWriter())).execute();
        StatusItem item = find(status, 217);
        assertEquals(2, item.getLineNumber(), status::toString);
        // Unreadable input is rated FATAL, which is higher than the ERROR item of the script test.
        assertEquals(SeverityLevel.FATAL, status.getHighestSeverityLevel());
    }

    /**
     * Returns the first item whose code matches; if none matches, the AssertionError carries the
     * whole status so a failing test shows every item.
     */
    static StatusItem find(MapExecutionStatus status, int code) {
        return status.getStatusItems().stream().filter(i -> i.getCode() == code).findFirst()
                .orElseThrow(() -> new AssertionError(status.toString()));
    }

    /** The host of the activator is an OSGi framework: Felix, the project's packages exported by it. */
    @Test
    void activatorRegistersInFelix(@TempDir Path dir) throws Exception {
        // The cache is stored under the temporary folder, so it is removed with the test.
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, dir.resolve("cache").toString());
        // The system bundle exports this package from the class path, so the bundle's
        // Import-Package resolves to the same Activator and DSQLMapExecutor classes the test sees,
        // and the instanceof check can hold.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.talend.transform.runtime.dsql");
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        try {
            Manifest manifest = new Manifest();
            Attributes main = manifest.getMainAttributes();
            main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
            main.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
            main.putValue(Constants.BUNDLE_SYMBOLICNAME, "dsql.runtime");
            main.putValue(Constants.BUNDLE_ACTIVATOR, Activator.class.getName());
            main.putValue(Constants.IMPORT_PACKAGE, "org.talend.transform.runtime.dsql");
            Path jar = dir.resolve("dsql.jar");
            // The jar holds only the manifest; the activator class is loaded through the system
            // bundle's export.
            new JarOutputStream(Files.newOutputStream(jar), manifest).close();
            Bundle bundle = framework.getBundleContext().installBundle(jar.toUri().toString());
            // Starting the bundle runs the activator, which must leave exactly one executor in the
            // factory's list.
            bundle.start();
            assertEquals(1, registered().size());
            assertTrue(registered().get(0) instanceof DSQLMapExecutor);
            // Stopping the bundle must empty that list again.
            bundle.stop();
            assertEquals(0, registered().size());
        } finally {
            // The framework is stopped even when an assertion fails; waitForStop gives up after
            // 10000 ms and returns a non-null event either way.
            framework.stop();
            assertNotNull(framework.waitForStop(10000));
        }
    }

    @SuppressWarnings("unchecked")
    static List<MapExecutor> registered() throws ReflectiveOperationException {
        // _osgiRegistered is private and static, hence setAccessible and get(null); each call
        // reads the list as it stands at that moment.
        Field field = MapExecutorFactory.class.getDeclaredField("_osgiRegistered");
        field.setAccessible(true);
        return (List<MapExecutor>) field.get(null);
    }
}
