package org.talend.transform.io.csv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutorFactory;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;

/**
 * CSV maps of the "Formats" project (src/test/resources/__tdm/Formats/Maps/csv): rows of people read
 * from UTF-8 CSV with a header ("skipHeaderReading") and written as ISO-8859-1 CSV with a header.
 */
class CsvMapTest {

    static final MapLocation TO_XML = new MapLocation("Formats", "csv/ToXml");

    static final MapLocation FROM_XML = new MapLocation("Formats", "csv/FromXml");

    /** A quoted value holding the delimiter, a quoted value over two lines, a non-ASCII letter. */
    static final String CSV = "name;age;city\nAnna;31;Köln\n\"Bob; Jr.\";45;\"New\nYork\"\nCleo;27;Paris\n";

    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><people>"
            + "<person><name>Anna</name><age>31</age><city>Köln</city></person>"
            + "<person><name>Bob; Jr.</name><age>45</age><city>New\nYork</city></person>"
            + "<person><name>Cleo</name><age>27</age><city>Paris</city></person></people>";

    static MapExecutionStatus run(MapLocation location, byte[] input, ByteArrayOutputStream out) {
        return MapExecutorFactory.forDSQL().createNew().setUp("csv", location).createMapExecutionCommand(location)
                .setSource(new StreamSource(new ByteArrayInputStream(input))).setResult(new StreamResult(out))
                .execute();
    }

    @Test
    void csvWithHeaderToXml() {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        MapExecutionStatus status = run(TO_XML, CSV.getBytes(StandardCharsets.UTF_8), xml);
        assertEquals(SeverityLevel.INFO, status.getHighestSeverityLevel(), status::toString);
        assertEquals(XML, xml.toString(StandardCharsets.UTF_8));
    }

    /** The header is written, values with the delimiter or a line break are quoted, in the config's charset. */
    @Test
    void xmlToCsvInConfiguredCharset() {
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        MapExecutionStatus status = run(FROM_XML, XML.getBytes(StandardCharsets.UTF_8), csv);
        assertEquals(SeverityLevel.INFO, status.getHighestSeverityLevel(), status::toString);
        assertArrayEquals(CSV.getBytes(StandardCharsets.ISO_8859_1), csv.toByteArray(),
                () -> csv.toString(StandardCharsets.ISO_8859_1));
    }

    /**
     * The extra value is dropped with a warning at the record's line (counting the line break inside
     * quotes) and the first extra column.
     */
    @Test
    void tooManyColumnsReportedWithPosition() {
        String csv = "name;age;city\n\"Bob\";45;\"New\nYork\"\nCleo;27;Paris;extra\n";
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        MapExecutionStatus status = run(TO_XML, csv.getBytes(StandardCharsets.UTF_8), xml);
        StatusItem item = status.getStatusItems().stream().filter(i -> i.getCode() == 217).findFirst()
                .orElseThrow(() -> new AssertionError(status.toString()));
        assertEquals(SeverityLevel.WARN, item.getSeverityLevel());
        assertEquals(4, item.getLineNumber(), status::toString);
        assertEquals(4, item.getColumnNumber(), status::toString);
        assertTrue(xml.toString(StandardCharsets.UTF_8).endsWith(
                "<person><name>Cleo</name><age>27</age><city>Paris</city></person></people>"), xml::toString);
    }
}
