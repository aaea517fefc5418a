package org.talend.transform.io.csv;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Map.Entry;
import java.util.Stack;

import org.apache.avro.Schema;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterEventInfo.ParentInfo;
import org.talend.transform.io.SaxWriterException;
import org.xml.sax.SAXException;

/**
 * SAX writer producing CSV output.
 */
public class CsvSaxWriter extends AbstractSaxWriter {

    /**
     * default Xml elements used to encapsulate XML node attributes
     */
    private static final String ATTRIBUTES = "Attributes";

    /**
     * Separator between segments of Avro locations, which are matched against header field
     * locations.
     */
    private static final String SEP        = "/";

    /**
     * Output stream filled in
     */
    private OutputStream        _outputStream;

    /**
     * Writer filled in
     */
    private Writer              _writer;

    /**
     * CSV configuration
     */
    private final CsvConfiguration _config;

    /**
     * True when writing one part of a multi-part output: no header and no final line end are written.
     */
    private boolean                 _multiPart;

    /**
     * CSV printer
     */
    private CSVPrinter            printer;
    
    /** 
     * CSV header fields/columns
     */
    private CsvHeaderFields                  _headerFields;

    /**
     * Values to write in the current CSV line
     */
    private String[]                  _currentLineValues;

    /**
     * True until the first line has been written.
     */

    private boolean firstRecord = true;

    /**
     * true when Avro schema is a Rows schema.
     */
    private final boolean           _isRowsSchema;

    /**
     * true when root is a record, child is an array of primitive type.
     */
    private final boolean           _isPrimitiveRowsSchema;

    /** stack of parsed items names */
    private final Stack<String>             _recordNames = new Stack<String>();

    /**
     * @param schema
     * @param output
     * @param config
     */
    public CsvSaxWriter(Schema schema, OutputStream output, CsvConfiguration config) {
        this(schema, config);
        _outputStream = output;
    }

    /**
     * @param schema
     * @param writer
     * @param config
     */
    public CsvSaxWriter(Schema schema, Writer writer, CsvConfiguration config) {
        this(schema, config);
        _writer = writer;
    }

    /**
     * @param schema
     * @param config
     */
    protected CsvSaxWriter(Schema schema, CsvConfiguration config) {
        super(schema, config);
        _config = config;
        _isRowsSchema = AvroSchemaUtils.isRows(schema);
        // The two flags are never both true: primitive rows are only checked when the schema is
        // not a Rows schema.
        _isPrimitiveRowsSchema = _isRowsSchema ? false : detectPrimitiveRowsSchema(schema);
    }

    /**
     * Detect if schema is a record with a single array field of primitive type.
     * 
     * @param schema Avro schema to test.
     * @return true if schema is a record with a single array field of primitive type
     */
    private static boolean detectPrimitiveRowsSchema(Schema schema) {
        // Example: a record with one field, an optional array of optional strings, returns true.
        // FIXED and BYTES items also count.
        if (schema.getType() != Schema.Type.RECORD) {
            return false;
        }
        if (schema.getFields().size() != 1) {
            return false;
        }
        Schema fieldSchema = schema.getFields().get(0).schema();
        if (AvroSchemaUtils.isOptional(fieldSchema)) {
            fieldSchema = AvroSchemaUtils.getOptionalSchema(fieldSchema);
        }
        if (fieldSchema == null || fieldSchema.getType() != Schema.Type.ARRAY) {
            return false;
        }
        Schema itemSchema = fieldSchema.getElementType();
        if (AvroSchemaUtils.isOptional(itemSchema)) {
            itemSchema = AvroSchemaUtils.getOptionalSchema(itemSchema);
        }
        if (itemSchema == null) {
            return false;
        }
        switch (itemSchema.getType()) {
        case FIXED:
        case STRING:
        case BYTES:
        case INT:
        case LONG:
        case FLOAT:
        case DOUBLE:
        case BOOLEAN:
            return true;
        default:
            break;
        }
        return false;
    }

    /**
     * Creates and returns the CSV header fields.
     * 
     * @return the CSV header fields.
     */
    protected CsvHeaderFields getHeaderFields(Schema schema) {
        CsvHeaderFields headerFields = _config.getHeaderFields();
        if (headerFields == null) {
            headerFields = new CsvHeaderFields(schema, false);
        }
        return headerFields;
    }

    /**
     * @return true if header names has to be printed
     */
    protected boolean writeHeader() {
        // The header is omitted when the configuration skips it or when this writer produces one
        // part of a multi-part output.
        return !_config.isSkipHeaderWriting() && !_multiPart;
    }

    /**
     * @return an Appendable used to add output data
     */
    protected Appendable getAppendable() {
        if (_outputStream != null) {
            // An OutputStream takes precedence over a Writer and is wrapped with the configured
            // charset, as the reader does. This is called once, from startWriter.
            return new OutputStreamWriter(_outputStream, Charset.forName(_config.getCharsetName()));
        }
        return _writer;
    }

    @Override
    public void startWriter() {

        // Get format
        CSVFormat format = CsvFormatUtil.getCSVFormatForWriting(_config);
        // Init printer
        try {
            printer = new CSVPrinter(getAppendable(), format);
        } catch (IOException e) {
            throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.StartWriterException"), this, e);
        }
        
        _headerFields = getHeaderFields(getRootSchema());
        // Both arrays have one slot per header field. _emptyValues stays all null and is copied
        // over the line to reset it.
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
     * For a Rows schema, a row is a record started while only the root name is on the stack.
     * Otherwise, a row is a top-level record, except in the primitive-rows case, where each array
     * item is a line instead.
     */
    protected boolean isRowRecord(ParentInfo parentInfo) {
        // Record not in primitive array : not a row record
        if (_isPrimitiveRowsSchema && parentInfo == null) {
            return false;
        }
        return _isRowsSchema ? _recordNames.size() == 1 : parentInfo == null;
    }

    @Override
    public void startRecord(Schema schema, ParentInfo parentInfo) {
        if (isRowRecord(parentInfo)) {
            try {
                // A line break goes before every row except the first, so no separator follows the
                // last row. endWriter adds the final line end unless the output is multi-part.
                if (firstRecord == false) {
                    printer.println();
                }
            } catch (IOException e) {
                throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.RecordException"), this, e);
            }
        }

        // The attributes field : we extract the xml attributes as header fields/values
        if (isAttributesRecord(schema, parentInfo)) {
            writeXmlAttributes(schema);
        } else if (hasAttributesField(schema)) {
            // The schema possesses a "attributes" element, we write xml attribute at that node
            writeXmlAttributes(schema, ATTRIBUTES);
        }

        // Push the current record name on the stack.
        _recordNames.push(getCurrentElementName());
    }

    protected void writeXmlAttributes(Schema schema) {
        writeXmlAttributes(schema, null);
    }
    
    protected void writeXmlAttributes(Schema schema, String attributeParentName) {
        if(getXmlAttributes().size() > 0) {
            String currentLoc = getCurrentLocation();
            // Example: currentLoc "/row" with parent "Attributes" and key "id" gives
            // "/row/Attributes/id"; with no parent name it gives "/row/id". Attributes with no
            // matching column are ignored.
            String attrParentName = attributeParentName != null && !attributeParentName.trim().isEmpty() ? SEP + attributeParentName + SEP
                    : SEP;

            for (Entry<String, String> entry : getXmlAttributes().entrySet()) {
                String attrAvroLoc = currentLoc + attrParentName + entry.getKey();
                int attrPos = _headerFields.getFieldPosition(attrAvroLoc);
                if (attrPos >= 0) {
                    _currentLineValues[attrPos] = entry.getValue();
              }
            }
        }
    }

    protected boolean hasAttributesField(Schema schema) {
        final Schema.Field field = schema.getField(ATTRIBUTES);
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
        System.arraycopy(_emptyValues, 0, _currentLineValues, 0, _emptyValues.length);
    }

    private String[] _emptyValues;

    protected void printLineValues() throws IOException {
        for (String value : _currentLineValues) {
            printer.print(value);
        }
    }

    @Override
    public void endRecord(final Schema schema, ParentInfo parentInfo) {
        // The pop happens before isRowRecord, so the stack depth here equals the depth seen in
        // startRecord for the same record.
        _recordNames.pop();
        if (isRowRecord(parentInfo)) {
            firstRecord = false;
            try {
                printLineValues();
                // Resetting after printing keeps values from one row from appearing in the next
                // row's empty columns.
                clearCurrentLineValues();
            } catch (IOException e) {
                throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.RecordException"), this, e);
            }
        }
    }

    @Override
    public void startMap(final Schema schema, ParentInfo parentInfo) {
      // No implementation required here
    }

    @Override
    public void endMap(final Schema schema, ParentInfo parentInfo) {
      // No implementation required here
    }

    @Override
    public void startDimension(final Schema schema, ParentInfo parentInfo) {
      // No implementation required here
      }

    @Override
    public void endDimension(final Schema schema, ParentInfo parentInfo) {
      // No implementation required here
    }
      
    @Override
    public void startPrimitive(final Schema schema, ParentInfo parentInfo) {
        // In the primitive-rows case, each primitive directly under the root record is its own
        // line, with the same break rule as startRecord.
        if (_isPrimitiveRowsSchema && _recordNames.size() == 1) {
            // When Rows schema is collection of primitive, we write each items at line start.
            // Write line end if not first primitive
            try {
                if (firstRecord == false) {
                    printer.println();
                }
            } catch (IOException e) {
                throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.RecordException"), this, e);
            }
        }
    }

    @Override
    public void endPrimitive(final Schema schema, ParentInfo parentInfo) {
        if (_isPrimitiveRowsSchema && _recordNames.size() == 1) {
            // When Rows schema is collection of primitive, we write each primitive at line end.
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
    public void writePrimitive(final Schema schema, char chars[], int start, int len, ParentInfo parentInfo) {
        final String value = new String(chars, start, len);
        String avroLoc = null;
        // For an implicit union, the location includes the chosen alternative's index.
        if (parentInfo.isAlternative() && !parentInfo.isExplicitUnion()) {
            avroLoc = getCurrentLocation(parentInfo.getAlternativesStack().peek().getAltIndex());
        } else {
            avroLoc = getCurrentLocation();
        }
        int pos = _headerFields.getFieldPosition(avroLoc);
        if (pos < 0 && _isPrimitiveRowsSchema) {
            final String stripped;
            // An array item location such as "/r/items/[]" falls back to the array field's column
            // "/r/items", since 3 characters are removed.
            if (avroLoc.endsWith("/[]")) {
                stripped = avroLoc.substring(0, avroLoc.length() - 3);
            } else {
                stripped = avroLoc;
            }
            pos = _headerFields.getFieldPosition(stripped);
        }
        // Values whose location matches no header column are dropped.
        if (pos >= 0) {
            _currentLineValues[pos] = value;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // end of the SAX document : close the writer
        endWriter();
    }

    @Override
    public void endWriter() {
        try {
            // Multi-part output gets no final line end, so parts can be joined. The printer is
            // closed in both cases.
            if(!_multiPart) {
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
     * @return the written output
     */
    public String getOutput() {
        // This returns the target's toString(), which only yields the written text for in-memory
        // targets such as StringWriter.
        if (_outputStream != null) {
            return _outputStream.toString();
        }
        if (_writer != null) {
            return _writer.toString();
        }
        throw new IllegalStateException(Messages.getMessage("CsvSaxWriter.OutputException"));
    }

    /**
     * @return whether multi part has been defined on writer.
     */
    public boolean isMultiPart() {
        return _multiPart;
    }

    /**
     * @param multiPart Sets or unsets multi part on writer.
     * @return this writer
     */
    public CsvSaxWriter setMultiPart(boolean multiPart) {
        // The header decision is made in startWriter, so this must be set before then. It returns
        // this to allow chaining.
        _multiPart = multiPart;
        return this;
    }

}
