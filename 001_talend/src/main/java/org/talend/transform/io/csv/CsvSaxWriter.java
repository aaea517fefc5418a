/*
 * Converts writer events over an Avro schema into CSV rows through a Commons CSV printer.
 * startWriter builds the printer and a CsvHeaderFields list that gives each Avro location a column
 * index, and it may print the header. writePrimitive and the XML-attribute handling fill a per-row
 * String array at those indexes. endRecord of a row-level record prints the array and blanks it,
 * and startRecord of each later row first ends the previous line. startWriter must run before any
 * record event, and endWriter adds the final line break unless multi-part and closes the printer.
 */
package org.talend.transform.io.csv;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map.Entry;
import java.util.Stack;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterEventInfo.AlternativeInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentInfo;
import org.talend.transform.io.SaxWriterException;
import org.xml.sax.SAXException;

/**
 * SAX writer for CSV
 */
public class CsvSaxWriter extends AbstractSaxWriter {

    /**
     * Name of the invisible intermediary field that holds XML attributes; it is also used as a
     * path segment when attribute locations are built.
     */
    private final static String ATTRIBUTES = "Attributes";
    private final static String SEP = "/";

    /**
     * Output target: the public constructors set exactly one of these two, and getAppendable and
     * getOutput try the stream first.
     */
    private OutputStream _outputStream;
    private Writer _writer;
    private final CsvConfiguration _config;
    /**
     * When true, no header is printed and endWriter adds no trailing line break. It is read in
     * startWriter, so it must be set before that call.
     */
    private boolean _multiPart;
    private CSVPrinter printer;
    private CsvHeaderFields _headerFields;
    /**
     * Values of the row being built, indexed by header position; columns with no value stay null.
     */
    private String[] _currentLineValues;
    /**
     * All-null array of the same length, used only as the copy source that blanks
     * _currentLineValues.
     */
    private String[] _emptyValues;
    /**
     * Stays true until the first row ends, so the first row gets no leading line break.
     */
    private boolean firstRecord = true;
    private final boolean _isRowsSchema;
    /**
     * Names of the currently open records; for a rows schema its depth decides which records are
     * rows.
     */
    private final Stack<String> _recordNames = new Stack<String>();

    public CsvSaxWriter(Schema schema, OutputStream outputStream, CsvConfiguration config) {
        this(schema, config);
        _outputStream = outputStream;
    }

    public CsvSaxWriter(Schema schema, Writer writer, CsvConfiguration config) {
        this(schema, config);
        _writer = writer;
    }

    /**
     * Leaves both output targets null, so getAppendable returns null and getOutput throws unless a
     * subclass supplies a target.
     */
    protected CsvSaxWriter(Schema schema, CsvConfiguration config) {
        super(schema, config);
        _config = config;
        _isRowsSchema = AvroSchemaUtils.isRows(schema);
    }

    /**
     * A header list supplied by the configuration wins; otherwise one is derived from the schema
     * with forReading false, so original field names are used as column names.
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
     * Wraps the stream in a new OutputStreamWriter with the platform default charset each time it
     * is called; startWriter calls it once.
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
        _headerFields = getHeaderFields(getRootSchema());
        // Both arrays are sized from the header, so every position returned by getFieldPosition is
        // a valid index.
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

    /*
     * Indicate if a record is a row
     * 
     * If the schema is a ROW schema, a record is a row if it corresponds to the root schema. If the schema is not a row
     * schema, a record is a row if there is no parent info.
     */
    protected boolean isRowRecord(ParentInfo parentInfo) {
        // isRowRecord runs before the push in startRecord and after the pop in endRecord, so both
        // calls see the same depth. For a rows schema, the root start sees size 0 and is not a
        // row, while a direct child of the root sees size 1 and is a row.
        return _isRowsSchema ? _recordNames.size() == 1 : parentInfo == null;
    }

    @Override
    public void startRecord(Schema schema, ParentInfo parentInfo) {
        // Rows are printed in endRecord with print rather than printRecord, so the separator for
        // the previous row is written here, before each row except the first.
        if (isRowRecord(parentInfo)) {
            try {
                if (!firstRecord) {
                    printer.println();
                }
            } catch (IOException e) {
                throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.RecordException"), this, e);
            }
        }
        // A record reached through an invisible Attributes field takes its attributes at its own
        // location. A record that owns such a field puts them under an Attributes segment.
        if (isAttributesRecord(schema, parentInfo)) {
            writeXmlAttributes(schema);
        } else if (hasAttributesField(schema)) {
            // Xml attributes are contained in a "Attributes" intermediary complex field
            writeXmlAttributes(schema, ATTRIBUTES);
        }
        // Pushed after the row check, so the check sees only the enclosing records.
        _recordNames.push(getCurrentElementName());
    }

    protected void writeXmlAttributes(Schema schema) {
        writeXmlAttributes(schema, null);
    }

    protected void writeXmlAttributes(Schema schema, String attributeParentName) {
        if (getXmlAttributes().size() > 0) {
            String currentLoc = getCurrentLocation();
            // The attributes are placed at currentLoc plus "/" plus the key, or at currentLoc plus
            // "/Attributes/" plus the key when a parent name is given.
            String attrParentName = attributeParentName == null || attributeParentName.trim().isEmpty() ? SEP
                    : (SEP + attributeParentName + SEP);
            for (Entry<String, String> entry : getXmlAttributes().entrySet()) {
                String attrAvroLoc = currentLoc + attrParentName + entry.getKey();
                int attrPos = _headerFields.getFieldPosition(attrAvroLoc);
                // An attribute whose location is not a header column is dropped.
                if (attrPos >= 0) {
                    _currentLineValues[attrPos] = entry.getValue();
                }
            }
        }
    }

    protected boolean hasAttributesField(Schema schema) {
        Field field = schema.getField(ATTRIBUTES);
        // A field named Attributes only counts when it is marked invisible.
        if (field != null && AvroSchemaUtils.isInvisible(field)) {
            return true;
        }
        return false;
    }

    protected boolean isAttributesRecord(Schema schema, ParentInfo parentInfo) {
        if (parentInfo != null && parentInfo.getField() != null && parentInfo.getField().name().equals(ATTRIBUTES)
                && AvroSchemaUtils.isInvisible(parentInfo.getField())) {
            return true;
        }
        return false;
    }

    protected void clearCurrentLineValues() {
        // Blanks the row by copying nulls over it, so values from one row never leak into the
        // next.
        System.arraycopy(_emptyValues, 0, _currentLineValues, 0, _emptyValues.length);
    }

    protected void printLineValues() throws IOException {
        // Writes the cells without a record separator; startRecord and endWriter supply the line
        // breaks.
        for (String value : _currentLineValues) {
            printer.print(value);
        }
    }

    @Override
    public void endRecord(Schema schema, ParentInfo parentInfo) {
        // The pop comes first so isRowRecord sees the same depth as in the matching startRecord.
        _recordNames.pop();
        if (isRowRecord(parentInfo)) {
            firstRecord = false;
            try {
                printLineValues();
                clearCurrentLineValues();
            } catch (IOException e) {
                throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.RecordException"), this, e);
            }
        }
    }

    @Override
    public void startMap(Schema schema, ParentInfo parentInfo) {
    }

    @Override
    public void endMap(Schema schema, ParentInfo parentInfo) {
    }

    @Override
    public void startDimension(Schema schema, ParentInfo parentInfo) {
    }

    @Override
    public void endDimension(Schema schema, ParentInfo parentInfo) {
    }

    @Override
    public void startPrimitive(Schema schema, ParentInfo parentInfo) {
    }

    @Override
    public void endPrimitive(Schema schema, ParentInfo parentInfo) {
    }

    @Override
    public void writePrimitive(Schema schema, char[] chars, int start, int len, ParentInfo parentInfo) {
        String value = new String(chars, start, len);
        String avroLoc = null;
        // For an implicit union, the location is built from the index of the alternative on top of
        // the alternatives stack, which matches the per-alternative locations that CsvHeaderFields
        // records.
        if (parentInfo.isAlternative() && !parentInfo.isExplicitUnion()) {
            // Trick: when union is implicite, avroLoc indicate the index of the put union schema in fields
            avroLoc = getCurrentLocation(((AlternativeInfo) parentInfo.getAlternativesStack().peek()).getAltIndex());
        } else {
            avroLoc = getCurrentLocation();
        }
        int pos = _headerFields.getFieldPosition(avroLoc);
        // A value whose location has no column is ignored.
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
            // Ends the last row. Multi-part output leaves the line open.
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
        // Columns are filled by position from the header map, yet this writer reports that it does
        // not accept fields out of order.
        return false;
    }

    /**
     * Returns the target's own toString. This gives the written text for targets such as a
     * StringWriter once the printer has flushed, and it throws when neither target is set.
     */
    public String getOutput() {
        if (_outputStream != null) {
            return _outputStream.toString();
        }
        if (_writer != null) {
            return _writer.toString();
        }
        throw new IllegalStateException(Messages.getMessage("CsvSaxWriter.OutputException"));
    }

    public boolean isMultiPart() {
        return _multiPart;
    }

    /**
     * Fluent setter; call it before startWriter, because the header decision is made there.
     */
    public CsvSaxWriter setMultiPart(boolean multiPart) {
        this._multiPart = multiPart;
        return this;
    }

}
