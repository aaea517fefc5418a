/*
 * Flattens an Avro schema into an ordered list of CSV columns, each named by the Avro location of
 * a leaf. A depth-first walk moves through record fields, array elements and union branches:
 * optional unions follow their non-null branch, and other unions record each alternative by index.
 * Each leaf location is mapped to its Field or alternative Schema for naming. A trailing
 * terminator column is then dropped, and a location-to-index map is built for lookups. The header
 * row comes from original names, or, for reading, from a generated default prefix.
 */
package org.talend.transform.io.csv;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.talend.transform.avro.AvroLocationBuilder;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * Describe CSV fields as an order sequential list of fields. Each field is described thanks to its avro location.
 */
public class CsvHeaderFields {

    /**
     * Original name of a trailing column that fixCsvTerminator removes from the column list.
     */
    public static final String CSV_TERMINATOR = "__osdtTerminator";

    /** The inner List to store each field avro location **/
    private List<String> _headerFields;

    /** Map to store each field ordinal position **/
    private Map<String, Integer> _field2pos;
    /**
     * Location to the Field or alternative Schema that names the column; the entry is null when no
     * field or alternative encloses the leaf.
     */
    private Map<String, Column> _avroLoc2column;
    private AvroLocationBuilder _avroLocBuilder;
    private boolean _forReading;
    /**
     * Record full names on the current descent path, used to reject a record nested inside itself.
     */
    private Stack<String> _visitedRecords = new Stack<String>(); // for recursive inheritance

    public CsvHeaderFields(Schema schema, boolean forReading) {
        this(schema, forReading, true);
    }

    /**
     * With initPositions false, the position map stays empty, so every getFieldPosition call
     * returns -1; the public constructor always passes true.
     */
    private CsvHeaderFields(Schema schema, boolean forReading, boolean initPositions) {
        _avroLocBuilder = new AvroLocationBuilder();
        _headerFields = new ArrayList<String>();
        _avroLoc2column = new HashMap<String, Column>();
        _forReading = forReading;
        populateHeaderFields(schema);
        // Runs before positions are computed, so the terminator never gets an index.
        fixCsvTerminator();
        if (initPositions) {
            _field2pos = computeFieldPositions(_headerFields);
        } else {
            _field2pos = new HashMap<>();
        }
    }

    private void populateHeaderFields(Schema schema) {
        _avroLocBuilder.startRoot(schema.getName());
        populateFields(schema, null);
        _avroLocBuilder.endRoot();
    }

    /**
     * Drop the terminator field that may exists.
     */
    private void fixCsvTerminator() {
        if (!_headerFields.isEmpty()) {
            String lastFieldAvroLoc = _headerFields.get(_headerFields.size() - 1);
            // Only the last column is checked, and the match is made on its original name, not its
            // location.
            if (CSV_TERMINATOR.equals(getColumnName(_avroLoc2column.get(lastFieldAvroLoc)))) {
                _headerFields.remove(lastFieldAvroLoc);
            }
        }
    }

    public int size() {
        return _headerFields.size();
    }

    public Field getField(int index) {
        String fieldAvroLoc = _headerFields.get(index);
        Column column = _avroLoc2column.get(fieldAvroLoc);
        // Null for columns that come from a union alternative or from a root leaf without a field.
        return column.hasField() ? column.getField() : null;
    }

    /**
     * The avro location of the field of the given column.
     */
    public String getAvroLoc(int index) {
        return _headerFields.get(index);
    }

    private void populateFields(Schema schema, Column column) {
        // When reading, a field with a read-nested representation becomes a single column at its
        // own location, and its inner schema is not walked.
        if (isReadNested(column)) {
            populatePrimitiveField(column);
            return;
        }
        Schema unwrappedSchema = AvroSchemaUtils.unwrapSchemaIfWrapped(schema);

        Type type = unwrappedSchema.getType();
        switch (type) {
        case RECORD:
            populateRecordFields(unwrappedSchema);
            break;
        case ENUM:
            // column is null only when no field or alternative encloses this schema, so an enum at
            // that level adds no column, unlike the primitives below.
            if (column != null) {
                // When enum is for subject of union,field maybe null
                populatePrimitiveField(column);
            }
            break;
        case ARRAY:
            populateArrayFields(unwrappedSchema, column);
            break;
        // A map type adds no column.
        case MAP:
            // cannot happened : CSV does not know map
            break;
        case UNION:
            populateUnionFields(unwrappedSchema, column);
            break;
        case FIXED:
        case STRING:
        case BYTES:
        case INT:
        case LONG:
        case FLOAT:
        case DOUBLE:
        case BOOLEAN:
            // A primitive with a null column still adds a column; it is named null.
            populatePrimitiveField(column);
            break;
        default:
            // Any type not handled above, such as a NULL-typed record field, aborts the walk here.
            throw new IllegalArgumentException(Messages.getMessage("CsvSaxWriter.InvalidAvroSchema"));
        }
    }

    /**
     * Check if there is a a read nested representation for the specified column
     * @param column
     * @return true if the column has a read nested representation
     */
    private boolean isReadNested(Column column) {
        if (_forReading && column != null && column.hasField()) {
            if (AvroSchemaUtils.getReadNestedRep(column.getField()) != null) {
                return true;
            }
        }
        return false;
    }

    private void populateArrayFields(Schema schema, Column column) {
        Schema elementType = schema.getElementType();
        // An array adds no location segment and no column of its own; its columns are its element
        // type's, under the array's location.
        populateFields(elementType, column);
    }

    private void populateUnionFields(Schema schema, Column column) {
        // An optional union is walked as its non-null branch with the same column and no
        // alternative marker. Other unions mark each branch by index, null branches included: for
        // [null, A, B], A gets 1 and B gets 2, and null adds no column.
        if (!AvroSchemaUtils.isOptional(schema)) {
            int altIndex = -1;
            for (Schema altSchema : schema.getTypes()) {
                altIndex++;
                _avroLocBuilder.startAlternative(altIndex);
                if (altSchema.getType() != Type.NULL) {
                    Schema unwrappedAltSchema = AvroSchemaUtils.unwrapSchemaIfWrapped(altSchema);
                    // A union branch has no Field, so its column is named from the branch schema.
                    Column col = new Column(unwrappedAltSchema);
                    populateFields(unwrappedAltSchema, col);
                }
                _avroLocBuilder.endAlternative();
            }
            return;
        }
        Schema optionalSchema = AvroSchemaUtils.getOptionalSchema(schema);
        populateFields(optionalSchema, column);
    }

    private void populatePrimitiveField(Column column) {
        // The column is identified by the builder's current location, which reflects every field
        // and alternative entered so far.
        String avroLocField = _avroLocBuilder.get();
        _headerFields.add(avroLocField);
        _avroLoc2column.put(avroLocField, column);
    }

    private void populateRecordFields(Schema schema) {
        String recordFullname = schema.getFullName();
        // The check fails only when the same record appears inside itself; a record reused in
        // sibling fields is allowed, because it is popped after its fields.
        if (_visitedRecords.contains(recordFullname)) {
            throw new RuntimeException(Messages.getMessage("CsvSaxReader.UnsupportedRecursiveInheritance", recordFullname));
        }
        _visitedRecords.push(recordFullname);

        for (Field field : schema.getFields()) {
            _avroLocBuilder.startField(field.name());
            Schema fieldSchema = field.schema();
            Column column = new Column(field);
            populateFields(fieldSchema, column);
            _avroLocBuilder.endField();
        }
        _visitedRecords.pop();
    }

    private Map<String, Integer> computeFieldPositions(List<String> fields) {
        Map<String, Integer> positions = new HashMap<>();
        populateFieldPositions(fields, positions);
        return positions;
    }

    /**
     * Returns -1 for an unknown location, so callers treat -1 as "no column".
     */
    public int getFieldPosition(String avroLoc) {
        if (_field2pos == null) {
            return -1;
        }
        Integer position = _field2pos.get(avroLoc);
        return position == null ? -1 : position;
    }

    private void populateFieldPositions(List<String> fields, Map<String, Integer> field2Pos) {
        int index = 0;
        for (String field : fields) {
            // A repeated location would keep its last index.
            field2Pos.put(field, index++);
        }
    }

    public List<String> getHeader(CsvConfiguration config) {
        // With a default prefix such as "col" and three columns, the header is col_1, col_2,
        // col_3.
        boolean generateDefault = generateDefaultHeader(config);
        List<String> headerAsList = new ArrayList<String>();
        if (generateDefault) {
            String defaultName = config.getDefaultHeader();
            for (int i = 1; i <= _headerFields.size(); i++) {
                String name = defaultName + "_" + i;
                headerAsList.add(name);
            }
            return headerAsList;
        }
        for (String avroLocField : _headerFields) {
            // Names come from the column's Field or Schema and are null where the column is null.
            String columnName = getColumnName(_avroLoc2column.get(avroLocField));
            headerAsList.add(columnName);
        }
        return headerAsList;
    }

    protected boolean generateDefaultHeader(CsvConfiguration config) {
        // Requires a reading instance and a non-blank default prefix, so writer-side instances
        // always use original names.
        if (config.isGenerateDefaultHeader() && _forReading && config.getDefaultHeader() != null
                && !config.getDefaultHeader().trim().isEmpty()) {
            return true;
        }
        return false;
    }

    protected String getColumnName(Field field) {
        return field == null ? null : AvroSchemaUtils.getOriginalName(field);
    }

    protected String getColumnName(Column column) {
        if (column != null) {
            if (column.hasField()) {
                return AvroSchemaUtils.getOriginalName(column.getField());
            } else if (column.hasSchema()) {
                return AvroSchemaUtils.getOriginalName(column.getSchema());
            }
        }
        return null;
    }

    public String getPrintedHeader(CsvConfiguration config) {
        try {
            CSVFormat format = CsvFormatUtil.getCSVFormatForWriting(config);
            // The record separator is cleared so the returned header text has no line break at the
            // end.
            format = format.builder().setRecordSeparator(null).build();
            StringWriter sw = new StringWriter();
            CSVPrinter printer = new CSVPrinter(sw, format);
            printer.printRecord(getHeader(config));
            printer.close();
            return sw.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getPrintedHeader(CsvConfiguration config, Schema schema) {
        // The instance is built for writing, so generateDefaultHeader is false and the header uses
        // original names.
        return new CsvHeaderFields(schema, false).getPrintedHeader(config);
    }

    /**
     * Holds either the record Field or the union-alternative Schema that a column came from;
     * getColumnName checks the Field first.
     */
    private static class Column {
        private Field field;
        private Schema schema;

        public Column(Field field) {
            this.field = field;
        }

        public Column(Schema schema) {
            this.schema = schema;
        }

        public boolean hasField() {
            if (field != null) {
                return true;
            }
            return false;
        }

        public Field getField() {
            return field;
        }

        public boolean hasSchema() {
            if (schema != null) {
                return true;
            }
            return false;
        }

        public Schema getSchema() {
            return schema;
        }
    }

}
