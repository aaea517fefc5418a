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
import java.util.Stack;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.talend.transform.avro.AvroLocationUtils;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxReader;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Turns CSV text into SAX events: each CSV record becomes a row element and each column becomes a
 * child element, with nested parents opened and closed as needed. Locator queries are answered by
 * the locator and input source that parse() sets up, so they only return values once a parse has
 * begun.
 */
public class CsvSaxReader extends AbstractSaxReader implements Locator {

    private static final Logger _log = LoggerFactory.getLogger(CsvSaxReader.class);

    /**
     * CSV configuration
     */
    protected CsvConfiguration              _config;

    /**
     * Stream source of the input CSV flow
     */
    private StreamSource                    _inputSource;

    /**
     * Locator tracking the current position in the CSV input.
     */
    protected CsvSaxLocator                 _locator;

    /**
     * CSV header fields/columns
     */
    private CsvHeaderFields                 _headerFields;

    private Schema                          rowSchema;

    /**
     * SAX Names of the {@code Rows} element
     */
    protected String                        rootSaxName;

    /**
     * Avro Name of the {@code Rows} element
     */
    protected String                        avroRootSaxName;

    /**
     * SAX Name of the row element
     */
    protected String                        rowSaxName;

    /** stack of parsed items names */
    private final Stack<String>             _recordNames = new Stack<String>();

    /**
     * The schema must be a record. When it is a Rows schema, its original name wraps all rows;
     * otherwise rootSaxName stays null and no wrapping element is emitted.
     */
    public CsvSaxReader(Schema schema, CsvConfiguration config) {
        if (schema == null || !AvroSchemaUtils.isRecord(schema)) {
            throw new IllegalArgumentException(Messages.getMessage("CsvSaxReader.InvalidAvroSchema"));
        }
        if (AvroSchemaUtils.isRows(schema)) {
            rootSaxName = AvroSchemaUtils.getOriginalName(schema);
            avroRootSaxName = schema.getName();
        } else {
            rootSaxName = null;
        }
        rowSchema = AvroSchemaUtils.getRow(schema);
        rowSaxName = AvroSchemaUtils.getOriginalName(rowSchema);

        init(config, rowSchema);
    }

    /**
     * @param config Configuration to use
     */
    public CsvSaxReader(CsvConfiguration config) {
        // With no schema, header fields can only come from the configuration.
        rootSaxName = "";
        rowSaxName = "";
        init(config, null);
    }

    /**
     * Initializes with the specified avro {@code rowSchema} and {@code config}
     *
     * @param config Configuration to use
     * @param schema the Avro schema of the record to read/write
     */
    private void init(CsvConfiguration config, Schema schema) {
        _config = new CsvConfiguration(config);
        // Header fields are read from the given config; when it has none, they are derived from
        // the row schema.
        _headerFields = getOrCreateHeaderFields(schema, config);
    }

    /**
     * Returns the CSV header fields of the configuration, or creates them from the schema when not configured.
     *
     * @return the CSV header fields, or null when neither configured nor derivable from a schema.
     */
    private CsvHeaderFields getOrCreateHeaderFields(Schema schema, CsvConfiguration config) {
        CsvHeaderFields headerFields = config.getHeaderFields();
        if (headerFields == null) {
            if (schema == null) {
                return headerFields;
            }
            headerFields = new CsvHeaderFields(schema, true);
        }
        return headerFields;
    }

    /**
     * @return the csv configuration
     */
    protected CsvConfiguration getConfig() {
        return _config;
    }

    /*
     * **********************************************************
     * Methods that send SAX events
     * **********************************************************
     */

    @Override
    public void parse(Source input) throws java.io.IOException, SAXException {

        _log.debug("Parsing " + rootSaxName + "records started");
        final long startTime = System.currentTimeMillis();

        try (
                Reader reader = getReader(input);
                CsvBufferedReader csvReader = new CsvBufferedReader(reader);) {
            // A new locator is built for each parse and tied to the buffered reader it tracks.
            _locator = new CsvSaxLocator(_config, csvReader);

            // The order matters: the document, then the parent elements, then the rows. They are
            // closed in reverse, so each end event matches the start event still open.
            startDocument();
            startParentElements();
            parseSource(csvReader);
            endParentElements();
            endDocument();

            // This runs before try-with-resources closes the reader. It is skipped if any step
            // above throws.
            csvReader.clear();
        }

        final long endTime = System.currentTimeMillis();
        _log.debug("Parsing " + rootSaxName + "records end. Duration " + (endTime - startTime) + "ms");
    }

    /**
     * @return the storded input as a Reader
     * @throws SAXException when an error occurs
     */
    protected Reader getReader(Source input) throws SAXException {
        _inputSource = getStreamSource(input);
        return getReader(_inputSource, _config);
    }

    /**
     * @return the storded input source as a StreamSource
     * @throws SAXException when an error occurs
     */
    protected StreamSource getStreamSource(Source source) throws SAXException {
        if (!(source instanceof StreamSource)) {
            throw new SAXException(Messages.getMessage("CsvSaxReader.UsupportedSource", source.getClass().getName()));
        }
        return (StreamSource) source;
    }

    /**
     * @return the storded stream source as a Reader
     * @throws SAXException when an error occurs
     */
    protected Reader getReader(StreamSource source, CsvConfiguration config) throws SAXException {
        // A Reader supplied on the source takes precedence, so the configured charset only applies
        // to byte input.
        if (source.getReader() != null) {
            return source.getReader();
        }
        InputStream inputStream = getInputStream(source);
        try {
            return new InputStreamReader(inputStream, config.getCharsetName());
        } catch (UnsupportedEncodingException e) {
            throw new SAXException(Messages.getMessage("CsvSaxReader.UsupportedEncoding", e));
        }
    }

    protected void parseSource(Reader reader) throws SAXException {
        // Get format
        CSVFormat format = CsvFormatUtil.getCSVFormatForReading(_config);

        try {
            // Parsing records
            final CSVParser parser = format.parse(reader);
            Iterator<CSVRecord> iterator = parser.iterator();
            boolean firstRecord = true;
            while (iterator.hasNext()) {
                final CSVRecord record = iterator.next();

                // Only the very first record can be skipped, and only when the configuration asks
                // for it.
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

    /**
     * Wraps a CSV record of the top-level SaxTree node
     * 
     * @param record The CSV record
     * @throws SAXException
     */
    protected void parseMainRecord(CSVRecord record) throws SAXException {
        // The row item is positioned by the record's character offset, while field items are
        // positioned by column index.
        CsvItem csvItem = new CsvItem(record.getCharacterPosition());

        start(rowSaxName, csvItem);
        _recordNames.push(rowSaxName);
        // Extra values are reported as a warning at the first extra column.
        if (record.size() > _headerFields.size() && getErrorHandler() != null) {
            getErrorHandler().warning(new SAXParseException(Messages.getMessage("CsvSaxReader.TooManyColumns",
                    record.size(), _headerFields.size()), getPublicId(), getSystemId(), getLineNumber(),
                    _headerFields.size() + 1));
        }

        // The loop stops at whichever is shorter, the header or the record. With 3 header fields
        // and a 2-value record, only the first two columns are emitted; extra record values beyond
        // the header are ignored.
        for (int i = 0; i < _headerFields.size() && i < record.size(); ++i) {
            Schema.Field field = _headerFields.getField(i);
            String avroLoc = _headerFields.getAvroLoc(i);

            // Remove the root element name from the location
            if (avroLoc.startsWith("/" + avroRootSaxName)) {
                // This strips the leading "/" plus the root name. With root "Rows", "/Rows/row/a"
                // becomes "/row/a", because length 4 + 1 removes 5 characters.
                avroLoc = avroLoc.substring(avroRootSaxName.length() + 1);
            }

            String originalAvroLoc = AvroLocationUtils.toXPathLocation(avroLoc, rowSchema);

            // Emit necessary parents' events
            emitParentElementEvents(originalAvroLoc);

            // With no field, only the parent elements are opened and no value element is produced
            // for this column.
            if (field != null) {
                String fieldName = AvroSchemaUtils.getOriginalName(field);
                Schema fieldSchema = field.schema();
                parsePrimitive(fieldName, record, i, fieldSchema);
            }
        }

        // Close all opened parents except the row element
        while (_recordNames.size() > 1) {
            String element = _recordNames.pop();
            endElement(element);
        }
        // Remove the row element, ended below
        _recordNames.pop();

        end(rowSaxName, csvItem);
    }

    /**
     * Start and end required parent element for given avro location
     * 
     * @param originalAvroLoc
     * @throws SAXException
     */
    private void emitParentElementEvents(String originalAvroLoc) throws SAXException {
        // Only the segments before the last one are parents; the last segment is the field itself,
        // and parsePrimitive emits it. The stack is compared from its bottom, which holds the row
        // element name.
        String[] originalAvroLocPaths = (originalAvroLoc.startsWith("/") ? originalAvroLoc.substring(1) : originalAvroLoc).split("/");
        int commonPrefixLength = 0;

        int j = 0;
        for (int i = 0; i < originalAvroLocPaths.length - 1; i++) {
            if (j >= _recordNames.size() || !originalAvroLocPaths[i].equals(_recordNames.get(j))) {
                break;
            }
            commonPrefixLength = j + 1;
            j++;
        }

        // Close all parents beyond the common prefix of the _record stack
        while (_recordNames.size() > commonPrefixLength) {
            String element = _recordNames.pop();
            endElement(element);
        }

        // Add all parents start required for current path
        for (j = commonPrefixLength; j < originalAvroLocPaths.length - 1; j++) {
            String element = originalAvroLocPaths[j];
            _recordNames.push(element);
            startElement(element);
        }
    }

    /**
     * Wraps a CSV field with SAX events.
     * <p>
     * Update the locator and start the field element, output its contents.
     * Close the field element.
     *
     * @param localName
     * @param record
     * @param fieldIndex
     * @param schema
     * @throws SAXException
     */
    protected void parsePrimitive(String localName, CSVRecord record, int fieldIndex, Schema schema) throws SAXException {
        final String value = record.get(fieldIndex);
        final CsvItem csvItem = new CsvItem(fieldIndex);
        // A null value is sent as empty text, so every field element gets a characters event.
        final String emittedValue = value != null ? value : "";

        start(localName, csvItem);
        characters(localName, emittedValue);
        end(localName, csvItem);
    }

    /**
     * The locator is updated before the SAX event, so handlers see the position of the item being
     * started or ended.
     */
    protected void start(String localName, CsvItem csvItem) throws SAXException {
        _locator.start(csvItem);
        startElement(localName);
    }

    @Override
    public void characters(String localName, String value) throws SAXException {
        _locator.characters(value);
        super.characters(localName, value);
    }

    protected void end(String localName, CsvItem csvItem) throws SAXException {
        _locator.end(csvItem);
        endElement(localName);
    }

    /**
     * An input stream on the source wins over its system id. A stream opened from the system id
     * URL is closed when parse closes the reader built on it.
     */
    private InputStream getInputStream(StreamSource input) throws SAXException {
        try {
            InputStream is = null;
            if (input.getInputStream() != null) {
                // We have the input stream available
                is = input.getInputStream();
            } else if (input.getSystemId() != null) {
                // Let's try to obtain an input stream from system id
                URL url = new URL(input.getSystemId());
                is = new BufferedInputStream(url.openStream());
            } else {
                // Nothing was found for input stream
                throw new SAXException(Messages.getMessage("CsvSaxReader.UsupportedStreamSource"));
            }
            return is;
        } catch (MalformedURLException e) {
            throw new SAXException(e);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /*
     * *******************************************
     * Getters to implements Locator interface
     * *******************************************
     */

    @Override
    public int getColumnNumber() {
        return _locator.getColumnNumber();
    }

    @Override
    public int getLineNumber() {
        return _locator.getLineNumber();
    }

    /**
     * This depends on _inputSource, which is only set once getReader has run during parse.
     */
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
        // The root element sits inside the parents opened by the superclass and is ended before
        // them.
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
