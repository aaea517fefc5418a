/*
 * Runs EDI structure conversions through StructConverterFactory in both directions and compares
 * the output text with expected X12, EDIFACT and XML strings, or inspects the status items. The
 * convert helper sets up a converter for one structure, source format and result format, streams a
 * string in and collects the output. With a null item list it requires an INFO-only status;
 * otherwise it hands every item to the caller. Generated control numbers are counted in a file,
 * and each test redirects user.home to a fresh folder and restores it afterwards, so numbering
 * restarts at 1 in every test.
 */
package org.talend.transform.io.edi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.transform.io.edi.model.EdiDateTimeElement.DateTimeFormat;
import org.talend.transform.runtime.common.MapExecutionException;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.common.StructConversionStatus;
import org.talend.transform.runtime.common.StructConverter;
import org.talend.transform.runtime.common.StructConverterFactory;
import org.talend.transform.runtime.common.StructLocation;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * X12 and EDIFACT read and written by structure conversions, as a caller runs them: the structure
 * folders are src/test/resources/__tdm/Edi/Structures/{po850,orders}_&lt;SRC&gt;_TO_&lt;RES&gt;.
 * The control-number file lives in ${user.home}, pointed at a temporary folder here.
 */
class EdiConversionTest {

    /**
     * Used as the X12 or XML side depending on the source and result names passed to convert.
     */
    static final StructLocation PO850 = new StructLocation("Edi", "po850");

    static final StructLocation ORDERS = new StructLocation("Edi", "orders");

    /** The po850 input with trackSections. */
    static final StructLocation PO850_TRACK = new StructLocation("Edi", "po850track");

    /** The orders schema written without UNB and UNZ (excludeEdifactUnb, excludeEdifactUnz). */
    static final StructLocation MESSAGE = new StructLocation("Edi", "message");

    /**
     * The ISA segment up to its control number; X12 appends control number 000000007 and the
     * remaining fields.
     */
    static final String ISA = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240101*1200*^*00501*";

    /**
     * Each segment ends with '~' and a line break. The writer emits no line breaks, which is why
     * the writing tests remove '\n' from X12 before comparing.
     */
    static final String X12 = ISA + "000000007*0*T*:~\n"
            + "GS*PO*SENDER*RECEIVER*20240101*1200*1*X*005010~\n"
            + "ST*850*0001~\n"
            + "BEG*00*SA*PO123**20240131~\n"
            + "N1*ST*Ship To~\n"
            + "N3*1 Main St~\n"
            + "N1*BT*Bill To~\n"
            + "SE*6*0001~\n"
            + "GE*1*1~\n"
            + "IEA*1*000000007~\n";

    /** The XML of X12 without its trailers (SE, GE, IEA) and with an empty ISA13. */
    static final String PO_XML = "<X12_850><ISA><ISA01>00</ISA01><ISA02>          </ISA02><ISA03>00</ISA03>"
            + "<ISA04>          </ISA04><ISA05>ZZ</ISA05><ISA06>SENDER         </ISA06><ISA07>ZZ</ISA07>"
            + "<ISA08>RECEIVER       </ISA08><ISA09>240101</ISA09><ISA10>1200</ISA10><ISA11>^</ISA11>"
            + "<ISA12>00501</ISA12><ISA13/><ISA14>0</ISA14><ISA15>T</ISA15><ISA16>:</ISA16></ISA>"
            + "<GS><GS01>PO</GS01><GS02>SENDER</GS02><GS03>RECEIVER</GS03><GS04>20240101</GS04><GS05>1200</GS05>"
            + "<GS06>1</GS06><GS07>X</GS07><GS08>005010</GS08></GS>"
            + "<ST><ST01>850</ST01><ST02>0001</ST02></ST>"
            + "<BEG><BEG01>00</BEG01><BEG02>SA</BEG02><BEG03>PO123</BEG03><BEG05>2024-01-31</BEG05></BEG>"
            + "<Loop-N1><N1><N101>ST</N101><N102>Ship To</N102></N1><N3><N301>1 Main St</N301></N3></Loop-N1>"
            + "<Loop-N1><N1><N101>BT</N101><N102>Bill To</N102></N1></Loop-N1>";

    /**
     * Kept apart from PO_XML so reader output, which includes trailers, can be compared, while
     * writer input omits them and the writer generates them.
     */
    static final String PO_TRAILERS = "<SE><SE01>6</SE01><SE02>0001</SE02></SE><GE><GE01>1</GE01><GE02>1</GE02></GE>"
            + "<IEA><IEA01>1</IEA01><IEA02>000000007</IEA02></IEA></X12_850>";

    /** The UNA sets "*" as element separator; "?" releases it, and "+" is plain text. */
    static final String EDIFACT = "UNA:*.? '\n"
            + "UNB*UNOC:3*SENDER:14*RECEIVER:14*240101:1200*42'\n"
            + "UNH*1*ORDERS:D:96A:UN'\n"
            + "BGM*220*PO+1?*A'\n"
            + "NAD*BY*5412345000013'\n"
            + "NAD*SU*4012345500004'\n"
            + "UNT*5*1'\n"
            + "UNZ*1*42'\n";

    /**
     * E1004 holds PO+1*A: in the input '?' released the '*' element separator, and '+' was plain
     * text.
     */
    static final String ORDERS_XML = "<ORDERS><UNB><S001><E0001>UNOC</E0001><E0002>3</E0002></S001>"
            + "<S002><E0004>SENDER</E0004><E0007>14</E0007></S002><S003><E0010>RECEIVER</E0010><E0007>14</E0007></S003>"
            + "<S004><E0017>240101</E0017><E0019>1200</E0019></S004><E0020>42</E0020></UNB>"
            + "<UNH><E0062>1</E0062><S009><E0065>ORDERS</E0065><E0052>D</E0052><E0054>96A</E0054><E0051>UN</E0051></S009></UNH>"
            + "<BGM><C002><E1001>220</E1001></C002><E1004>PO+1*A</E1004></BGM>"
            + "<Loop-NAD><NAD><E3035>BY</E3035><C082><E3039>5412345000013</E3039></C082></NAD></Loop-NAD>"
            + "<Loop-NAD><NAD><E3035>SU</E3035><C082><E3039>4012345500004</E3039></C082></NAD></Loop-NAD>";

    /**
     * The interchange number 42 appears in both UNB and UNZ.
     */
    static final String ORDERS_TRAILERS = "<UNT><E0074>5</E0074><E0062>1</E0062></UNT>"
            + "<UNZ><E0036>1</E0036><E0020>42</E0020></UNZ></ORDERS>";

    static final String XML_DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * A fresh folder for each test, so the control-number file starts out absent.
     */
    @TempDir
    Path home;

    String userHome;

    @BeforeEach
    void pointControlFileAtTempDir() {
        // System properties are JVM-wide, so the original value is saved here and restored after
        // each test to keep other tests unaffected.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreUserHome() {
        System.setProperty("user.home", userHome);
    }

    /**
     * A null items list means a clean conversion is expected and the status must be INFO at most;
     * otherwise every item is appended for the caller and no severity is asserted.
     */
    static String convert(StructLocation location, String source, String result, String data,
            List<StatusItem> items) {
        StructConverter converter = StructConverterFactory.get().setUp("edi", location, source, result, null, null);
        StringWriter out = new StringWriter();
        StructConversionStatus status = converter.createStructConversionCommand(location, source, result)
                .setSource(new StreamSource(new StringReader(data))).setResult(new StreamResult(out)).convert();
        if (items == null) {
            assertEquals(SeverityLevel.INFO, status.getHighestSeverityLevel(), status::toString);
        } else {
            items.addAll(status.getStatusItems());
        }
        return out.toString();
    }

    /**
     * The strict form, for conversions that must report nothing above INFO.
     */
    static String convert(StructLocation location, String source, String result, String data) {
        return convert(location, source, result, data, null);
    }

    @Test
    void x12ToXml() {
        // Reading keeps the input's control number 000000007 in ISA13, which PO_XML leaves empty
        // for the writing tests.
        String xml = convert(PO850, "X12", "XML", X12);
        assertEquals(XML_DECL + PO_XML.replace("<ISA13/>", "<ISA13>000000007</ISA13>") + PO_TRAILERS, xml);
    }

    /** Control numbers and counts filled in, the interchange number taken from the file. */
    @Test
    void xmlToX12WithControlNumbers() throws Exception {
        // The writer emits no line breaks, so they are removed from the expected X12.
        String x12 = X12.replace("\n", "");
        // PO_XML carries no trailers and is closed here by hand; the writer generates SE, GE and
        // IEA.
        String xml = PO_XML + "</X12_850>";
        // The empty ISA13 is filled from the control file: the first call writes 000000001, also
        // in IEA02, the second 000000002, and the file then holds 2.
        assertEquals(x12.replace("000000007", "000000001"), convert(PO850, "XML", "X12", xml));
        assertEquals(x12.replace("000000007", "000000002"), convert(PO850, "XML", "X12", xml));
        assertEquals("2", Files.readString(home.resolve("odtEdiControl.txt")));
    }

    /** No ISA13 or E0020 element at all: the number is generated in its place, the trailer repeats it. */
    @Test
    void xmlWithoutControlElement() {
        // ISA13 is removed entirely rather than left empty; the number is still generated in its
        // place.
        String xml = PO_XML.replace("<ISA13/>", "") + "</X12_850>";
        assertEquals(X12.replace("\n", "").replace("000000007", "000000001"), convert(PO850, "XML", "X12", xml));
        // E0020 is removed from UNB. The generated number is 2 because the X12 conversion above
        // already took 1 from the same control file in this test, and UNZ repeats it.
        xml = ORDERS_XML.replace("<E0020>42</E0020>", "") + "</ORDERS>";
        // The writer emits a standard UNA with '+' as element separator, so the '+' in the BGM
        // value is released as '?+' and '*' becomes plain text.
        assertEquals("UNA:+.?^'UNB+UNOC:3+SENDER:14+RECEIVER:14+240101:1200+2'UNH+1+ORDERS:D:96A:UN'"
                + "BGM+220+PO?+1*A'NAD+BY+5412345000013'NAD+SU+4012345500004'UNT+5+1'UNZ+1+2'",
                convert(ORDERS, "XML", "EDIFACT", xml));
    }

    @Test
    void edifactWithUnaToXmlAndBack() {
        // Reading with the input's own UNA yields the decoded XML including the trailers.
        assertEquals(XML_DECL + ORDERS_XML + ORDERS_TRAILERS, convert(ORDERS, "EDIFACT", "XML", EDIFACT));
        // An empty E0020 is treated like a missing one: the fresh control file gives 1, written in
        // both UNB and UNZ.
        String xml = ORDERS_XML.replace("<E0020>42</E0020>", "<E0020/>") + "</ORDERS>";
        assertEquals("UNA:+.?^'UNB+UNOC:3+SENDER:14+RECEIVER:14+240101:1200+1'UNH+1+ORDERS:D:96A:UN'"
                + "BGM+220+PO?+1*A'NAD+BY+5412345000013'NAD+SU+4012345500004'UNT+5+1'UNZ+1+1'",
                convert(ORDERS, "XML", "EDIFACT", xml));
        // MESSAGE writes the same XML without UNA, UNB and UNZ, starting at UNH.
        assertEquals("UNH+1+ORDERS:D:96A:UN'BGM+220+PO?+1*A'NAD+BY+5412345000013'NAD+SU+4012345500004'UNT+5+1'",
                convert(MESSAGE, "XML", "EDIFACT", xml));
    }

    /** A segment out of order and an unknown one: items with path and position, the rest still read. */
    @Test
    void x12SegmentErrorsInStatus() {
        String bad = X12.replace("BEG*00*SA*PO123**20240131~\n", "")
                .replace("N1*BT", "BEG*00*SA*PO123**20240131~\nXYZ*1~\nN1*BT");
        List<StatusItem> items = new ArrayList<>();
        String xml = convert(PO850, "X12", "XML", bad, items);
        // Keeps only ERROR items, each formatted as line:column and its first description, so both
        // order and position are checked.
        List<String> errors = items.stream().filter(i -> i.getSeverityLevel() == SeverityLevel.ERROR)
                .map(i -> i.getLineNumber() + ":" + i.getColumnNumber() + " " + i.getDescriptionItems().get(0).getDescription())
                .collect(Collectors.toList());
        assertEquals(List.of("6:1 Segment /X12_850/BEG is out of order.",
                "7:1 Unknown segment XYZ at /X12_850/XYZ: the segment is skipped."), errors);
        // Reading continues past both errors: BEG is kept after the first loop, XYZ is skipped,
        // and the trailers are still written.
        assertTrue(xml.contains("</Loop-N1><BEG><BEG01>00</BEG01>") && xml.endsWith(PO_TRAILERS), xml);
    }

    /**
     * With trackSections, the exported status holds the ISA/GS/ST sections; the error items sit in
     * the section of the segment where they were found and raise the ST counts and severity.
     */
    @Test
    void x12SectionsInExportedStatus() throws Exception {
        String bad = X12.replace("BEG*00*SA*PO123**20240131~\n", "")
                .replace("N1*BT", "BEG*00*SA*PO123**20240131~\nXYZ*1~\nN1*BT");
        // Calls the converter directly to keep the status object; the XML output is discarded.
        StructConversionStatus status = StructConverterFactory.get().setUp("edi", PO850_TRACK, "X12", "XML", null, null)
                .createStructConversionCommand(PO850_TRACK, "X12", "XML")
                .setSource(new StreamSource(new StringReader(bad))).setResult(new StreamResult(new StringWriter()))
                .convert();
        StringWriter xml = new StringWriter();
        // Writes the status as nested Section elements, which XPath queries below.
        status.exportToXml(xml);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml.toString())));
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Path to the ST section, nested under GS and ISA, each chosen by identifier and control
        // number.
        String st = "/ExecutionStatus/Section[Identifier='ISA' and ControlNumber='000000007']"
                + "/Sections[Identifier='GS' and ControlNumber='1']/Sections[Identifier='ST' and ControlNumber='0001']";
        // One XPath string checks three values: the ST severity is ERROR, the reject count is 1,
        // and ST has a single child section, the BEG section holding both items.
        assertEquals("ERROR 1 1", xpath.evaluate("concat(" + st + "/OverallSeverity, ' ', " + st
                + "/RejectOtherValidationCount, ' ', count(" + st + "/Sections))", doc), xml::toString);
        String beg = st + "/Sections[Identifier='BEG' and LineNumber='6']/StatusItems";
        assertEquals("/X12_850/BEG /X12_850/XYZ", xpath.evaluate("concat(" + beg + "[1]/DescriptionItems/Element, ' ', "
                + beg + "[2]/DescriptionItems/Element)", doc), xml::toString);
    }

    /** A date-time element value keeps its time in the ISO form the reader emits, and in the EDIFACT the writer emits. */
    @Test
    void dateTimeValueKeepsItsTime() {
        // The twelve digits of CCYYMMDDHHMM become a date and time with seconds added:
        // 202401311230 gives 2024-01-31T12:30:00.
        assertEquals("2024-01-31T12:30:00", EdiDateConverter.asISODateTimeString("202401311230", DateTimeFormat.CCYYMMDDHHMM));
        // an EDIFACT date-time written with the date-time code of its qualifier
        String xml = ORDERS_XML.replace("</BGM>", "</BGM><DTM><C507><E2005>137</E2005><E2380>2024-01-31T12:30:00</E2380>"
                + "<E2379>203</E2379></C507></DTM>") + "</ORDERS>";
        // Qualifier 137 with format code 203: the ISO value is written back as 202401311230.
        assertTrue(convert(ORDERS, "XML", "EDIFACT", xml).contains("'DTM+137:202401311230:203'"));
    }

    /** Input that is no X12 at all: a fatal item, thrown once an exception threshold is set. */
    @Test
    void unreadableInput() {
        List<StatusItem> items = new ArrayList<>();
        // By default unreadable input does not throw; the status carries a FATAL item with code
        // 202.
        convert(PO850, "X12", "XML", "hello", items);
        assertTrue(items.stream().anyMatch(i -> i.getSeverityLevel() == SeverityLevel.FATAL && i.getCode() == 202),
                items::toString);
        StructConverter converter = StructConverterFactory.get().setUp("edi", PO850, "X12", "XML", null, null);
        // With the threshold set to ERROR, the same FATAL condition makes convert throw.
        converter.setExceptionThreshold(SeverityLevel.ERROR);
        assertThrows(MapExecutionException.class, () -> converter.createStructConversionCommand(PO850, "X12", "XML")
                .setSource(new StreamSource(new StringReader("hello")))
                .setResult(new StreamResult(new StringWriter())).convert());
    }
}
