/*
 * Turns a CSV stream into SAX events, with one row element per record and one child element per
 * mapped column holding the cell text. The Avro constructor takes the optional root name, the row
 * name and the column fields from the schema or the configuration. parse opens a reader from a
 * StreamSource and builds a locator over a buffered copy of it. It then sends the document start,
 * the parent elements, every record, the closing parent elements and the document end, in that
 * order. Each start, characters and end call moves the locator first, so a handler asking for the
 * line or column sees the position of the event being sent.
 */
package org.talend.transform.io.csv;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxReader;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Parse CSV Source and generate SAX events
 */
public class CsvSaxReader extends AbstractSaxReader implements Locator {

    private static final Logger _log = LoggerFactory.getLogger(CsvSaxReader.class);

    /**
     * Set in init as a new CsvConfiguration built from the caller's configuration; all reading and
     * format settings come from this instance.
     */
    protected CsvConfiguration _config;

    /**
     * Stored by getReader during parse; getPublicId and getSystemId read it, so they need parse to
     * have started.
     */
    private StreamSource _inputSource;

    /**
     * Created anew at the start of each parse over the buffered reader; the Locator getters
     * delegate to it and depend on parse having begun.
     */
    protected CsvSaxLocator _locator;

    /**
     * Columns to emit, by position: taken from the configuration when it supplies them, otherwise
     * derived from the row schema, and null when neither exists.
     */
    private CsvHeaderFields _headerFields;

    private Schema rowSchema;

    /**
     * Name of the outermost element; null means no root element is written around the rows.
     */
    protected String rootSaxName = "";

    protected String rowSaxName = "";

    /**
     * Builds a new SAX reader
     *
     * @param schema the avro schema describing the input records
     * @param config the configuration parameters
     */
    public CsvSaxReader(Schema schema, CsvConfiguration config) {
        super();
        // Only a record schema is accepted; anything else, including null, is rejected before any
        // state is set.
        if (schema != null && AvroSchemaUtils.isRecord(schema)) {
            // A rows schema names the root element; any other record schema leaves the root name
            // null, so rows sit directly under the inherited parent elements.
            if (AvroSchemaUtils.isRows(schema)) {
                rootSaxName = AvroSchemaUtils.getOriginalName(schema);
            } else {
                rootSaxName = null;
            }
            // The row schema supplies the row element name and, when the configuration has no
            // header fields, the column fields.
            rowSchema = AvroSchemaUtils.getRow(schema);
            rowSaxName = AvroSchemaUtils.getOriginalName(rowSchema);
            init(config, rowSchema);
        } else {
            throw new IllegalArgumentException(Messages.getMessage("CsvSaxReader.InvalidAvroSchema"));
        }
    }

    /**
     * Without a schema the header fields come only from the configuration, and the root and row
     * names stay empty strings unless a subclass sets them.
     */
    public CsvSaxReader(CsvConfiguration config) {
        init(config, null);
    }

    private void init(CsvConfiguration config, Schema schema) {
        _config = new CsvConfiguration(config);
        _headerFields = getOrCreateHeaderFields(schema, config);
    }

    /**
     * Configuration header fields take precedence; the schema is used only when they are absent,
     * and the result is null when there is neither.
     */
    private CsvHeaderFields getOrCreateHeaderFields(Schema schema, CsvConfiguration config) {
        CsvHeaderFields headerFields = config.getHeaderFields();
        if (headerFields == null) {
            if (schema == null) {
                //No header fields and no schema to generate them
                return headerFields;
            }
            headerFields = new CsvHeaderFields(schema, true);
        }
        return headerFields;
    }

    protected CsvConfiguration getConfig() {
        return _config;
    }

    /**
     * Parse given source into SAX events
     *
     * @param in the source document to parse into SAX events
     * @throws IOException
     * @throws SAXException
     */
    @Override
    public void parse(Source in) throws IOException, SAXException {
        _log.debug("Parsing " + rootSaxName + "records started");
        long startTime = System.currentTimeMillis();

        // Both readers are closed by try-with-resources even when parsing throws; the locator must
        // exist before startDocument because the start, characters and end helpers update it
        // first.
        try (Reader reader = getReader(in); CsvBufferedReader bufferedReader = new CsvBufferedReader(reader)) {
            _locator = new CsvSaxLocator(_config, bufferedReader);
            startDocument();
            startParentElements();
            parseSource(bufferedReader);
            endParentElements();
            endDocument();
            bufferedReader.clear();
        }

        long endTime = System.currentTimeMillis();
        _log.debug("Parsing " + rootSaxName + "records end. Duration " + (endTime - startTime) + "ms");
    }

    protected Reader getReader(Source in) throws SAXException {
        _inputSource = getStreamSource(in);
        return getReader(_inputSource, _config);
    }

    protected StreamSource getStreamSource(Source in) throws SAXException {
        if (in instanceof StreamSource) {
            return (StreamSource) in;
        } else {
            throw new SAXException(Messages.getMessage("CsvSaxReader.UsupportedSource", in.getClass().getName()));
        }
    }

    /**
     * A character reader on the source is used as is and the configured charset is ignored;
     * otherwise the byte stream is decoded with config.getCharsetName(), and an unknown charset
     * name becomes a SAXException.
     */
    protected Reader getReader(StreamSource in, CsvConfiguration config) throws SAXException {
        if (in.getReader() != null) {
            return in.getReader();
        }
        InputStream is = getInputStream(in);
        try {
            return new InputStreamReader(is, config.getCharsetName());
        } catch (UnsupportedEncodingException e) {
            throw new SAXException(Messages.getMessage("CsvSaxReader.UsupportedEncoding", e));
        }
    }

    protected void parseSource(Reader reader) throws SAXException {
        CSVFormat csvFormat = CsvFormatUtil.getCSVFormatForReading(_config);
        try {
            CSVParser csvParser = csvFormat.parse(reader);
            Iterator<CSVRecord> csvIterator = csvParser.iterator();
            boolean firstRecord = true;

            while (csvIterator.hasNext()) {
                CSVRecord record = csvIterator.next();
                // With skipHeaderReading set, the first record the parser returns is dropped
                // whatever it contains; the flag is then cleared, so no later record is skipped.
                if (firstRecord && _config.isSkipHeaderReading()) {
                    firstRecord = false;
                    continue;
                }
                parseMainRecord(record);
            }
        } catch (IOException e) {
            throw new SAXException(e.getMessage(), e);
        }
    }

    protected void parseMainRecord(CSVRecord record) throws SAXException {
        CsvItem item = new CsvItem(record.getCharacterPosition());
        start(getRecordElementName(), item);

        // Stops at the shorter of header and record: with three header fields, a five-cell record
        // emits cells 0 to 2, and a two-cell record emits only two elements.
        for (int i = 0; i < _headerFields.size() && i < record.size(); i++) {
            Schema.Field field = _headerFields.getField(i);
            // Element names come from each field's original name, not from the CSV header text.
            String fieldName = AvroSchemaUtils.getOriginalName(field);
            Schema fieldSchema = field.schema();
            parsePrimitive(fieldName, record, i, fieldSchema);
        }

        end(getRecordElementName(), item);
    }

    protected void parsePrimitive(String fieldName, CSVRecord record, int index, Schema fieldSchema) throws SAXException {
        // A null cell, which commons-csv returns when the text equals the configured null string,
        // becomes an empty element rather than being omitted; fieldSchema is not read here.
        String value = record.get(index);
        CsvItem item = new CsvItem(index);
        String emittedValue = value != null ? value : "";
        start(fieldName, item);
        characters(fieldName, emittedValue);
        end(fieldName, item);
    }

    /**
     * The locator is moved before the SAX event, so a handler querying it during startElement or
     * endElement sees this item's position.
     */
    protected void start(String name, CsvItem data) throws SAXException {
        _locator.start(data);
        startElement(name);
    }

    @Override
    public void characters(String name, String data) throws SAXException {
        _locator.characters(data);
        super.characters(name, data);
    }

    protected void end(String name, CsvItem data) throws SAXException {
        _locator.end(data);
        endElement(name);
    }

    /**
     * Uses the source's byte stream if set, else opens the system id as a URL through a
     * BufferedInputStream, else fails; URL and open errors are wrapped in SAXException.
     */
    private InputStream getInputStream(StreamSource in) throws SAXException {
        try {
            InputStream is = null;
            if (in.getInputStream() != null) {
                is = in.getInputStream();
            } else if (in.getSystemId() != null) {
                URL url = new URL(in.getSystemId());
                is = new BufferedInputStream(url.openStream());
            } else {
                throw new SAXException(Messages.getMessage("CsvSaxReader.UsupportedStreamSource"));
            }
            return is;
        } catch (MalformedURLException e) {
            throw new SAXException(e);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public int getColumnNumber() {
        return _locator.getColumnNumber();
    }

    @Override
    public int getLineNumber() {
        return _locator.getLineNumber();
    }

    @Override
    public String getPublicId() {
        return _inputSource.getPublicId();
    }

    @Override
    public String getSystemId() {
        return _inputSource.getSystemId();
    }

    @Override
    public void startParentElements() throws SAXException {
        super.startParentElements();
        if (rootSaxName != null) {
            startElement(rootSaxName);
        }
    }

    @Override
    public void endParentElements() throws SAXException {
        if (rootSaxName != null) {
            endElement(rootSaxName);
        }
        super.endParentElements();
    }

    @Override
    public String getRecordElementName() {
        return rowSaxName;
    }
}
