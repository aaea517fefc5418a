package org.talend.transform.io.flat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutor;
import org.talend.transform.runtime.common.MapExecutorFactory;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;

/**
 * DSQL maps between the FLAT representation and XML (src/test/resources/__tdm/Flat/Maps): positional
 * records with a CCYYMMDD date and an IS_PRESENT expression, delimited records with a header and
 * an SAP decimal, and the errors of reading and writing.
 */
class FlatMapTest {

    static final String XML_PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /** type(1) code(4) date(8) kg(7) name(10), then note(8) only when type is N */
    static final String POS = "NA0012024013112.50  Widget    note1   \nOB00220231201300.00 Bolt      \n";

    static final String POS_XML = XML_PROLOG + "<items><item><type>N</type><code>A001</code><date>2024-01-31</date>"
            + "<kg>12.50</kg><name>Widget    </name><note>note1   </note></item><item><type>O</type><code>B002</code>"
            + "<date>2023-12-01</date><kg>300.00</kg><name>Bolt      </name></item></items>";

    static final String DLM = "id,amount,tax,city\nS1,12.50,2.50,Paris\nS2,3.5-,0.70,Oslo\n";

    static final String DLM_XML = XML_PROLOG + "<sales><sale><id>S1</id><amount>12.50</amount><tax>2.50</tax><city>Paris</city></sale>"
            + "<sale><id>S2</id><amount>-3.50</amount><tax>0.70</tax><city>Oslo</city></sale></sales>";

    static MapExecutionStatus run(String map, String input, StringWriter out) {
        MapLocation location = new MapLocation("Flat", map);
        MapExecutor executor = MapExecutorFactory.forDSQL().createNew().setUp(map, location);
        return executor.createMapExecutionCommand(location).setSource(new StreamSource(new StringReader(input)))
                .setResult(new StreamResult(out)).execute();
    }

    static String run(String map, String input) {
        StringWriter out = new StringWriter();
        MapExecutionStatus status = run(map, input, out);
        assertEquals(SeverityLevel.INFO, status.getHighestSeverityLevel(), status::toString);
        return out.toString();
    }

    /**
     * Each line one item; the note is read only where the expression holds; values are padded on output, and a
     * decimal shorter than its field is read back without its padding.
     */
    @Test
    void positionalReadAndWritten() {
        assertEquals(POS_XML, run("pos/ToXml", POS));
        assertEquals(POS, run("pos/ToFlat", "<items><item><type>N</type><code>A001</code><date>2024-01-31</date>"
                + "<kg>12.5</kg><name>Widget</name><note>note1</note></item><item><type>O</type><code>B002</code>"
                + "<date>2023-12-01</date><kg>300</kg><name>Bolt</name></item></items>"));
    }

    /** A decimal of the XML input with spaces around it is read as its number. */
    @Test
    void decimalWithSpacesRead() {
        assertEquals("OA0012024013112.50  Widget    \n", run("pos/ToFlat", "<items><item><type>O</type><code>A001</code>"
                + "<date>2024-01-31</date><kg> 12.5 </kg><name>Widget</name></item></items>"));
    }

    /** The header row is skipped on input and written on output; '3.5-' is an SAP decimal, tax a plain decimal. */
    @Test
    void delimitedReadAndWritten() {
        assertEquals(DLM_XML, run("dlm/ToXml", DLM));
        String flat = run("dlm/ToFlat", DLM_XML);
        assertEquals("id,amount,tax,city\nS1,12.50,2.50,Paris\nS2,-3.50,0.70,Oslo\n", flat);
        assertEquals(DLM_XML, run("dlm/ToXml", flat));
    }

    /** Input errors stop the run with their line and column; an over-long output value is cut. */
    @Test
    void errorsInStatus() {
        MapExecutionStatus status = run("pos/ToXml", POS.replace("Bolt      ", "Bolt      extra"), new StringWriter());
        assertFatal(status, 2, 31, "Flat error 817: Nothing that may follow the element matches: found 'e'");

        status = run("dlm/ToXml", "id,amount,tax,city\nS1,abc,1.00,Paris\n", new StringWriter());
        assertFatal(status, 2, 7, "Flat error 504: The value 'abc' does not convert");

        StringWriter out = new StringWriter();
        status = run("pos/ToFlat", "<items><item><type>O</type><code>A001</code><date>2024-01-31</date><kg>1</kg>"
                + "<name>VeryLongWidgetName</name></item></items>", out);
        assertEquals("OA001202401311.00   VeryLongWi\n", out.toString());
        StatusItem item = find(status, 217);
        assertEquals(SeverityLevel.ERROR, item.getSeverityLevel());
        assertTrue(item.toString().contains("longer than its maximum length 10"), status::toString);
    }

    static void assertFatal(MapExecutionStatus status, int line, int column, String message) {
        StatusItem item = find(status, 202);
        assertEquals(SeverityLevel.FATAL, item.getSeverityLevel());
        assertEquals(line, item.getLineNumber(), status::toString);
        assertEquals(column, item.getColumnNumber(), status::toString);
        assertTrue(item.toString().contains(message), status::toString);
    }

    static StatusItem find(MapExecutionStatus status, int code) {
        return status.getStatusItems().stream().filter(i -> i.getCode() == code).findFirst()
                .orElseThrow(() -> new AssertionError(status.toString()));
    }
}
