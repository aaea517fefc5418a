package org.talend.transform.io.idocs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutorFactory;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;

/**
 * IDoc maps of the "Formats" project (src/test/resources/__tdm/Formats/Maps/idoc): an ORDERS05 IDoc
 * (control record, E1EDK01, E1EDP01; data in src/test/resources/formats) to XML and back.
 */
class SapIDocsMapTest {

    static final MapLocation TO_XML = new MapLocation("Formats", "idoc/ToXml");

    static final MapLocation FROM_XML = new MapLocation("Formats", "idoc/FromXml");

    static byte[] resource(String name) throws IOException {
        try (InputStream in = SapIDocsMapTest.class.getResourceAsStream("/formats/" + name)) {
            return in.readAllBytes();
        }
    }

    static MapExecutionStatus run(MapLocation location, byte[] input, Map<String, Object> properties,
            ByteArrayOutputStream out) {
        return MapExecutorFactory.forDSQL().createNew().setUp("idoc", location).createMapExecutionCommand(location)
                .setExecutionProperties(properties).setSource(new StreamSource(new ByteArrayInputStream(input)))
                .setResult(new StreamResult(out)).execute();
    }

    /** NUMC, DEC (trailing minus) and DATS values converted both ways; the IDoc comes back byte for byte. */
    @Test
    void idocToXmlAndBack() throws IOException {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        MapExecutionStatus status = run(TO_XML, resource("orders.idoc"), Map.of(), xml);
        assertEquals(SeverityLevel.INFO, status.getHighestSeverityLevel(), status::toString);
        assertEquals(new String(resource("orders.xml"), StandardCharsets.UTF_8).trim(),
                xml.toString(StandardCharsets.UTF_8));

        ByteArrayOutputStream idoc = new ByteArrayOutputStream();
        status = run(FROM_XML, xml.toByteArray(), Map.of(), idoc);
        assertEquals(SeverityLevel.INFO, status.getHighestSeverityLevel(), status::toString);
        assertArrayEquals(resource("orders.idoc"), idoc.toByteArray(), idoc::toString);
    }

    /** An IDoc with no data records before the next control record: each IDoc keeps its own control record. */
    @Test
    void idocWithoutDataRecords() throws IOException {
        String idoc = new String(resource("orders.idoc"), StandardCharsets.UTF_8);
        String first = idoc.substring(0, idoc.indexOf('\n') + 1).replace("0000000000000001", "0000000000000009");
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        MapExecutionStatus status = run(TO_XML, (first + idoc).getBytes(StandardCharsets.UTF_8), Map.of(), xml);
        assertEquals(SeverityLevel.INFO, status.getHighestSeverityLevel(), status::toString);
        String out = xml.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("<DOCNUM>0000000000000009</DOCNUM>") && out.contains("<DOCNUM>0000000000000001</DOCNUM>"), out);
    }

    /**
     * A control record the XML leaves empty gets TABNAM, DOCNUM, IDOCTYP and MESTYP of the config and
     * CREDAT/CRETIM of the execution properties; the data record copies MANDT and numbers itself.
     */
    @Test
    void writtenControlRecordFilled() {
        String xml = "<ORDERS05><EDI_DC40><MANDT>800</MANDT></EDI_DC40>"
                + "<E1EDP01><POSEX>20</POSEX></E1EDP01></ORDERS05>";
        ByteArrayOutputStream idoc = new ByteArrayOutputStream();
        MapExecutionStatus status = run(FROM_XML, xml.getBytes(StandardCharsets.UTF_8),
                Map.of("CREDAT", "20240301", "CRETIM", "120000"), idoc);
        assertEquals(SeverityLevel.INFO, status.getHighestSeverityLevel(), status::toString);
        String control = String.format("%-39s%-60s%-279s%s", "EDI_DC40  8000000000000000001", "ORDERS05", "ORDERS",
                "20240301120000");
        String data = String.format("%-30s%s", "E1EDP01", "800" + "0000000000000001" + "000001000000" + "02" + "000020");
        assertEquals(control + "\n" + data + "\n", idoc.toString(StandardCharsets.UTF_8));
    }

    /**
     * A data record whose segment the schema does not know stops the run; its line and column are in
     * the text of the FATAL item (the DSQL executor wraps the reader's SAXParseException, so the item's
     * own line and column stay 0).
     */
    @Test
    void unknownSegmentReportedWithPosition() throws IOException {
        MapExecutionStatus status = run(TO_XML, resource("orders-unknown.idoc"), Map.of(), new ByteArrayOutputStream());
        StatusItem item = status.getStatusItems().stream().filter(i -> i.getCode() == 202).findFirst()
                .orElseThrow(() -> new AssertionError(status.toString()));
        assertEquals(SeverityLevel.FATAL, item.getSeverityLevel());
        assertEquals(3, item.getLineNumber(), status::toString);
        assertEquals(1, item.getColumnNumber(), status::toString);
        assertTrue(status.toString().contains("The segment E1EDKXX is not a segment of the IDoc ORDERS05."),
                status::toString);
    }

    /** A NUMC or DATS value that does not convert is a warning at its line; the element is left out. */
    @Test
    void badValuesWarnedAtTheirLine() throws IOException {
        String idoc = new String(resource("orders.idoc"), StandardCharsets.UTF_8).replace("00001012.500-", "0000A012.500-")
                .replace("PCE20240215", "PCE20241X15");
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        MapExecutionStatus status = run(TO_XML, idoc.getBytes(StandardCharsets.UTF_8), Map.of(), xml);
        assertEquals(SeverityLevel.WARN, status.getHighestSeverityLevel(), status::toString);
        assertEquals(2, status.getStatusItems().stream().filter(i -> i.getCode() == 217 && i.getLineNumber() == 3)
                .count(), status::toString);
        assertTrue(status.toString().contains("The value of /ORDERS05/E1EDP01/EDATU is not a valid date"),
                status::toString);
        assertTrue(xml.toString(StandardCharsets.UTF_8)
                .endsWith("<E1EDP01><MENGE>-12.500</MENGE><MENEE>PCE</MENEE></E1EDP01></ORDERS05>"), xml::toString);
    }
}
