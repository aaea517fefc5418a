/*
 * Reads CSV without a schema and reports each non-blank record as its own SAX document: a csv root
 * holding one value element. The first non-blank record is the header, whose trimmed cells name
 * the columns and are also emitted as that row's names and text. Later records emit one child per
 * header name, in header order, taking the cell at that name's column index.
 */
package org.talend.transform.io.csv;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Source;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class CsvImportReader extends CsvSaxReader {

    private static final Logger _log = LoggerFactory.getLogger(CsvImportReader.class);

    public static final String DOC_ELEMENT = "csv";

    public static final String VALUE_ELEMENT = "value";

    /**
     * Fixed element names replace the schema-derived ones, and this reader's parse path does not
     * use the header fields.
     */
    public CsvImportReader(CsvConfiguration config) {
        super(config);
        rootSaxName = DOC_ELEMENT;
        rowSaxName = VALUE_ELEMENT;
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

        // Unlike the parent, no document events wrap the whole stream; they are sent per record.
        // The locator is still created first because start, characters and end update it.
        try (Reader reader = getReader(in); CsvBufferedReader bufferedReader = new CsvBufferedReader(reader)) {
            _locator = new CsvSaxLocator(_config, bufferedReader);
            parseSourceWithoutSchema(bufferedReader);
            bufferedReader.clear();
        }

        long endTime = System.currentTimeMillis();
        _log.debug("Parsing " + rootSaxName + "records end. Duration " + (endTime - startTime) + "ms");
    }

    protected void parseSourceWithoutSchema(Reader reader) throws SAXException {
        try {
            boolean firstRecord = true;
            CSVFormat csvFormat = CsvFormatUtil.getCSVFormatForReading(_config);
            try (CSVParser csvParser = new CSVParser(reader, csvFormat)) {
                Iterator<CSVRecord> csvIterator = csvParser.iterator();

                Map<String, Integer> csvHeaderMap = new LinkedHashMap<>();
                while (csvIterator.hasNext()) {
                    CSVRecord record = csvIterator.next();
                    // A line parsing to a single empty or whitespace-only cell counts as blank and
                    // sends no events, so it can never become the header.
                    if (record.size() == 1 && record.get(0).trim().isEmpty()) {
                        // Ignore empty lines
                        continue;
                    }
                    startDocument();
                    startParentElements();
                    // The header comes from the first non-blank record regardless of
                    // skipHeaderReading.
                    if (csvHeaderMap.size() == 0 && firstRecord) {
                        CsvItem item = new CsvItem(record.getCharacterPosition());
                        start(getRecordElementName(), item);
                        for (int i = 0; i < record.size(); i++) {
                            String fieldName = record.get(i).trim();
                            // Duplicate names keep their first position but take the later index:
                            // header a,b,a gives {a=2, b=1}, so data row 1,2,3 emits a with 3,
                            // then b with 2.
                            csvHeaderMap.put(fieldName, i);
                            parsePrimitive(fieldName, record, i, null);
                        }
                        end(getRecordElementName(), item);
                        firstRecord = false;
                    } else {
                        parseMainRecordWithoutSchema(record, csvHeaderMap);
                    }
                    endParentElements();
                    endDocument();
                }
            }
        } catch (IOException e) {
            throw new SAXException(e.getMessage(), e);
        }
    }

    protected void parseMainRecordWithoutSchema(CSVRecord record, Map<String, Integer> csvHeaderMap) throws SAXException {
        CsvItem item = new CsvItem(record.getCharacterPosition());
        start(getRecordElementName(), item);
        // Cells are looked up by stored index, so cells beyond the header's width are never
        // emitted.
        for (Map.Entry<String, Integer> headerEntry : csvHeaderMap.entrySet()) {
            parsePrimitive(headerEntry.getKey(), record, headerEntry.getValue(), null);
        }
        end(getRecordElementName(), item);
    }
}
