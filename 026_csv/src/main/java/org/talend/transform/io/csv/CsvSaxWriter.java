/*
 * Turns schema-driven write events into CSV rows, one per top-level record, by placing each
 * primitive value into a fixed-size row buffer at the column index CsvHeaderFields gives for its
 * current location. startWriter opens the CSVPrinter, sizes the buffer from the header, and may
 * print the header. startRecord and endRecord track record nesting to find row boundaries,
 * writePrimitive and the attribute handling fill the buffer, and the end of a row record prints
 * and clears it. A line break is written before each row except the first and, unless the writer
 * is multi-part, once at the end. Map, array and primitive start/end events are ignored because
 * values are placed by location alone.
 */
package org.talend.transform.io.csv;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Stack;

import org.apache.avro.Schema;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterEventInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentInfo;
import org.talend.transform.io.SaxWriterException;
import org.xml.sax.SAXException;

public class CsvSaxWriter extends AbstractSaxWriter {

    /**
     * Name of the invisible field whose record holds XML attribute values.
     */
    private static final String ATTRIBUTES = "Attributes";

    /**
     * Separator between location segments when attribute locations are built.
     */
    private static final String SEP = "/";

    private OutputStream _outputStream;

    private Writer _writer;

    private final CsvConfiguration _config;

    /**
     * When set, neither the header nor the final line break is written.
     */
    private boolean _multiPart;

    /**
     * Created in startWriter; the record and value methods assume startWriter has already run.
     */
    private CSVPrinter printer;

    private CsvHeaderFields _headerFields;

    /**
     * Current row, one slot per header column; a null slot means no value has been written yet.
     */
    private String[] _currentLineValues;

    /**
     * All-null array of the same length, copied over the row buffer to reset it.
     */
    private String[] _emptyValues;

    /**
     * The first row gets no leading line break; the header already ends with its own separator
     * through printRecord.
     */
    private boolean firstRecord = true;

    /**
     * For a rows schema, rows are the records one level below the root rather than the root
     * itself.
     */
    private final boolean _isRowsSchema;

    /**
     * Names of open records, innermost on top; its depth decides row boundaries for rows schemas.
     */
    private final Stack<String> _recordNames = new Stack<>();

    public CsvSaxWriter(Schema schema, OutputStream outputStream, CsvConfiguration config) {
        this(schema, config);
        _outputStream = outputStream;
    }

    public CsvSaxWriter(Schema schema, Writer writer, CsvConfiguration config) {
        this(schema, config);
        _writer = writer;
    }

    protected CsvSaxWriter(Schema schema, CsvConfiguration config) {
        super(schema, config);
        _config = config;
        _isRowsSchema = AvroSchemaUtils.isRows(schema);
    }

    /**
     * Uses header fields from the configuration if present; otherwise builds them from the schema
     * in writing mode, with no read-nested columns and no default names.
     */
    protected CsvHeaderFields getHeaderFields(Schema schema) {
        CsvHeaderFields headerFields = _config.getHeaderFields();
        if (headerFields == null) {
            headerFields = new CsvHeaderFields(schema, false);
        }
        return headerFields;
    }

    protected boolean writeHeader() {
        if (!_config.isSkipHeaderWriting() && !_multiPart) {
            return true;
        }
        return false;
    }

    /**
     * Wraps the stream in a new OutputStreamWriter with the platform default charset on each call;
     * startWriter calls it once.
     */
    protected Appendable getAppendable() {
        if (_outputStream != null) {
            return new OutputStreamWriter(_outputStream);
        }
        return _writer;
    }

    @Override
    public void startWriter() {
        CSVFormat format = CsvFormatUtil.getCSVFormatForWriting(_config);
        try {
            printer = new CSVPrinter(getAppendable(), format);
        } catch (IOException e) {
            throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.StartWriterException"), this, e);
        }
        // Both buffers get the header's column count, which clearCurrentLineValues relies on when
        // it copies one over the other.
        _headerFields = getHeaderFields(getRootSchema());
        _currentLineValues = new String[_headerFields.size()];
        _emptyValues = new String[_currentLineValues.length];
        if (writeHeader()) {
            try {
                printer.printRecord(_headerFields.getHeader(_config));
            } catch (IOException e) {
                throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.WriteHeaderException"), this, e);
            }
        }
    }

    /**
     * For rows schemas, a row record is one whose only enclosing record is the root. startRecord
     * checks before its push and endRecord after its pop, so both see depth 1 for the same record.
     * Otherwise only the parentless root is a row.
     */
    protected boolean isRowRecord(SaxWriterEventInfo.ParentInfo parentInfo) {
        return _isRowsSchema ? _recordNames.size() == 1 : parentInfo == null;
    }

    /**
     * Starts a new line for every row record after the first one, and stores the XML attribute values of the record.
     */
    @Override
    public void startRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {

        if (isRowRecord(parentInfo)) {
            try {
                // The separator goes before each row except the first, so a row is terminated only
                // when the next one starts or the writer ends.
                if (!firstRecord) {
                    printer.println();
                }
            } catch (IOException e) {
                throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.RecordException"), this, e);
            }
        }

        // An attributes record puts its keys directly under the current location; a record with an
        // invisible Attributes field puts them under an Attributes segment.
        if (isAttributesRecord(schema, parentInfo)) {
            writeXmlAttributes(schema);
        } else if (hasAttributesField(schema)) {
            writeXmlAttributes(schema, ATTRIBUTES);
        }

        // Pushed after the row check, so the check sees the depth outside this record.
        _recordNames.push(getCurrentElementName());
    }

    protected void writeXmlAttributes(Schema schema) {
        writeXmlAttributes(schema, null);
    }

    /**
     * Looks up each attribute at currentLoc + "/" + key, or at currentLoc + "/Attributes/" + key
     * when the parent name is Attributes; a blank parent name counts as none. Attributes without a
     * column are dropped.
     */
    protected void writeXmlAttributes(Schema schema, String attributeParentName) {
        if (getXmlAttributes().size() > 0) {
            String currentLoc = getCurrentLocation();
            String attrParentName = attributeParentName != null && !attributeParentName.trim().isEmpty() ? SEP + attributeParentName + SEP
                    : SEP;
            for (Map.Entry<String, String> entry: getXmlAttributes().entrySet()) {
                String attrAvroLoc = currentLoc + attrParentName + entry.getKey();
                int attrPos = _headerFields.getFieldPosition(attrAvroLoc);
                if (attrPos >= 0) {
                    _currentLineValues[attrPos] = entry.getValue();
                }
            }
        }
    }

    protected boolean hasAttributesField(Schema schema) {
        Schema.Field field = schema.getField(ATTRIBUTES);
        if (field != null && AvroSchemaUtils.isInvisible(field)) {
            return true;
        }
        return false;
    }

    protected boolean isAttributesRecord(Schema schema, ParentInfo parentInfo) {
        if (parentInfo != null
                && parentInfo.getField() != null
                && parentInfo.getField().name().equals(ATTRIBUTES)
                && AvroSchemaUtils.isInvisible(parentInfo.getField())) {
            return true;
        }
        return false;
    }

    /**
     * Sets every slot back to null so values from one row never carry into the next.
     */
    protected void clearCurrentLineValues() {
        // fast "clear" using preallocated array
        System.arraycopy(_emptyValues, 0, _currentLineValues, 0, _emptyValues.length);
    }

    /**
     * Prints each slot as one field of the current record without ending the record.
     */
    protected void printLineValues() throws IOException {
        for (String value: _currentLineValues) {
            printer.print(value);
        }
    }

    /**
     * @see org.talend.transform.io.AbstractSaxWriter#endRecord(org.apache.avro.Schema, org.talend.transform.io.SaxWriterEventInfo.ParentInfo)
     */
    @Override
    public void endRecord(Schema schema, ParentInfo parentInfo) {
        // Popped before the row check to match the depth startRecord saw for this record.
        _recordNames.pop();
        if (isRowRecord(parentInfo)) {
            // Cleared before printing so that every later row gets a leading line break.
            firstRecord = false;
            try {
                printLineValues();
                clearCurrentLineValues();
            } catch (IOException e) {
                throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.RecordException"), this, e);
            }
        }
    }

    /**
     * Does nothing for csv: map have no representation.
     */
    @Override
    public void startMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        // noop
    }

    /**
     * Does nothing for csv: map have no representation.
     */
    @Override
    public void endMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        // noop
    }

    /**
     * Does nothing for csv: arrays have no representation.
     */
    @Override
    public void startDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        // noop
    }

    /**
     * Does nothing for csv: arrays have no representation.
     */
    @Override
    public void endDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
    }

    @Override
    public void startPrimitive(Schema schema, ParentInfo parentInfo) {
        // noop
    }

    @Override
    public void endPrimitive(Schema schema, ParentInfo parentInfo) {
        // noop
    }

    @Override
    public void writePrimitive(Schema schema, char[] chars, int start, int len, ParentInfo parentInfo) {
        String value = new String(chars, start, len);
        String avroLoc = null;
        // A value inside an implicit union branch is located with the branch index from the top of
        // the alternatives stack, matching the alternative scopes used for the header; explicit
        // unions and plain values use the current location as is.
        if (parentInfo.isAlternative() && !parentInfo.isExplicitUnion()) {
            avroLoc = getCurrentLocation(parentInfo.getAlternativesStack().peek().getAltIndex());
        } else {
            avroLoc = getCurrentLocation();
        }
        int pos = _headerFields.getFieldPosition(avroLoc);

        // Values whose location has no column are dropped, and a later value at the same position
        // in the same row replaces an earlier one.
        if (pos >= 0) {
            _currentLineValues[pos] = value;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        endWriter();
    }

    @Override
    public void endWriter() {
        try {
            // This final line break terminates the last row; multi-part output leaves it off.
            // Closing the printer also closes the target when it is Closeable, which flushes a
            // wrapped OutputStreamWriter.
            if (!_multiPart) {
                printer.println();
            }
            printer.close();
        } catch (IOException e) {
            throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.EndWriterException"), this, e);
        }
    }

    @Override
    public boolean acceptsOutOfOrderFields() {
        return false;
    }

    /**
     * Returns the target's toString(), which holds the written text for targets such as
     * StringWriter; throws when the writer was built without a target.
     */
    public String getOutput() {
        if (_outputStream != null) {
            return _outputStream.toString();
        } else if (_writer != null) {
            return _writer.toString();
        } else {
            throw new IllegalStateException(Messages.getMessage("CsvSaxWriter.OutputException"));
        }
    }

    public boolean isMultiPart() {
        return _multiPart;
    }

    /**
     * Must be set before startWriter for the header to be skipped; endWriter reads it again for
     * the final line break.
     */
    public CsvSaxWriter setMultiPart(boolean multiPart) {
        this._multiPart = multiPart;
        return this;
    }
}
