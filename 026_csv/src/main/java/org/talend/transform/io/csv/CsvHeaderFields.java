/*
 * Flattens an Avro schema into an ordered list of CSV columns, one per leaf value, and provides
 * both the header names and the column index of each leaf. The constructor walks the schema
 * depth-first and uses an AvroLocationBuilder to build a location string for every leaf. Each
 * location is appended to the header list and mapped to the Column (record field or union-branch
 * schema) that names it. A trailing column named CSV_TERMINATOR is then dropped, and only after
 * that are locations numbered, so a lookup of that column returns -1. Writers call
 * getFieldPosition with a location built the same way to find where a value belongs.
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
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.talend.transform.avro.AvroLocationBuilder;
import org.talend.transform.avro.AvroSchemaUtils;

public class CsvHeaderFields {

    /**
     * Column name that is removed from the header, and so gets no position, when it names the last
     * column.
     */
    public static final String CSV_TERMINATOR = "__osdtTerminator";

    /**
     * Leaf locations in schema order; a location's index in this list is its CSV column index.
     */
    private List<String> _headerFields;
    /**
     * Location to column index, numbered from _headerFields after the terminator is dropped; left
     * empty when positions are not requested.
     */
    private Map<String, Integer> _field2pos;
    /**
     * Location to the Column that names it; the value is null when the root schema itself is
     * primitive.
     */
    private Map<String, Column> _avroLoc2column;
    private AvroLocationBuilder _avroLocBuilder;
    private boolean _forReading;
    /**
     * Full names of the records being walked, innermost on top, used to reject a record that
     * contains itself.
     */
    private Stack<String> _visitedRecords = new Stack<String>();

    /**
     * forReading enables read-nested columns and default header names; writing instances get
     * neither.
     */
    public CsvHeaderFields(Schema schema, boolean forReading) {
        this(schema, forReading, true);
    }

    /**
     * Order matters: the walk fills the list, the terminator is removed, and only then are
     * positions numbered from the final list.
     */
    private CsvHeaderFields(Schema schema, boolean forReading, boolean initPositions) {
        _avroLocBuilder = new AvroLocationBuilder();

        _headerFields = new ArrayList<>();
        _avroLoc2column = new HashMap<String, Column>();
        _forReading = forReading;
        populateHeaderFields(schema);
        fixCsvTerminator();
        if (initPositions) {
            _field2pos = computeFieldPositions(_headerFields);
        } else {
            _field2pos = new HashMap<>();
        }
    }

    /**
     * The root scope is opened before the walk and closed after it, so every leaf location starts
     * under the root schema name.
     */
    private void populateHeaderFields(Schema schema) {
        _avroLocBuilder.startRoot(schema.getName());
        populateFields(schema, null);
        _avroLocBuilder.endRoot();
    }

    /**
     * Only the last column is checked, so a terminator column elsewhere stays; for example, names
     * [a, b, __osdtTerminator] become [a, b].
     */
    private void fixCsvTerminator() {
        if (!_headerFields.isEmpty()) {
            String lastFieldAvroLoc = _headerFields.get(_headerFields.size() - 1);
            if (CSV_TERMINATOR.equals(getColumnName(_avroLoc2column.get(lastFieldAvroLoc)))) {
                _headerFields.remove(lastFieldAvroLoc);
            }
        }
    }

    public int size() {
        return _headerFields.size();
    }

    /**
     * Returns null for a column built from a union branch, which carries a schema rather than a
     * field.
     */
    public Field getField(int index) {
        String fieldAvroLoc = _headerFields.get(index);
        Column column = _avroLoc2column.get(fieldAvroLoc);
        return column.hasField() ? column.getField() : null;
    }

    /**
     * Adds a header entry for each primitive (or enum) leaf of the schema. Containers (records, arrays, unions) are
     * walked down to their leaves; maps are skipped.
     *
     * @param schema schema
     * @param column column the schema belongs to, or null for the root
     */
    private void populateFields(Schema schema, Column column) {
        // When reading, a field with a read-nested representation becomes a single column at its
        // own location, and its subtree is not walked.
        if (isReadNested(column)) {
            populatePrimitiveField(column);
            return;
        }

        Schema unwrappedSchema = AvroSchemaUtils.unwrapSchemaIfWrapped(schema);
        Schema.Type type = unwrappedSchema.getType();

        switch (type) {
        case RECORD:
            populateRecordFields(unwrappedSchema);
            break;
        case ENUM:
            // An enum at the root has no column and adds no header entry.
            if (column != null) {
                populatePrimitiveField(column);
            }
            break;
        case ARRAY:
            populateArrayFields(unwrappedSchema, column);
            break;
        case MAP:
            // maps are ignored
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
            // A primitive root schema adds one entry with a null Column, so its header name is
            // null.
            populatePrimitiveField(column);
            break;
        default:
            throw new IllegalArgumentException(Messages.getMessage("CsvSaxWriter.InvalidAvroSchema"));
        }
    }

    /**
     * True only when reading and only for columns built from a record field for which
     * AvroSchemaUtils reports a read-nested representation.
     */
    private boolean isReadNested(Column column) {
        if (_forReading && column != null && column.hasField() &&
                AvroSchemaUtils.getReadNestedRep(column.getField()) != null) {
            return true;
        }
        return false;
    }

    /**
     * Arrays add no location level: element leaves share the array field's column, so an array of
     * strings yields exactly one column.
     */
    private void populateArrayFields(Schema schema, Column column) {

        Schema elementType = schema.getElementType();
        populateFields(elementType, column);
    }

    private void populateUnionFields(Schema schema, Column column) {
        if (!AvroSchemaUtils.isOptional(schema)) {
            // iterate on possible schema in the union
            int altIndex = -1;
            for (Schema altSchema: schema.getTypes()) {
                // The index is incremented for null branches too, so altIndex equals the branch's
                // position in the union; for example, [null, int, string] gives int index 1 and
                // string index 2.
                altIndex ++;
                _avroLocBuilder.startAlternative(altIndex);
                if (altSchema.getType() != Schema.Type.NULL) {
                    Schema unwrappedAltSchema = AvroSchemaUtils.unwrapSchemaIfWrapped(altSchema);// unwrap it
                    // Branch columns are named after the branch schema, not the enclosing field.
                    Column col = new Column(unwrappedAltSchema);
                    populateFields(
                            unwrappedAltSchema,
                            col);
                }

                _avroLocBuilder.endAlternative();
            }
        } else {
            // An optional union is walked as its inner schema under the same column and location,
            // without an alternative scope.
            Schema optionalSchema = AvroSchemaUtils.getOptionalSchema(schema);
            // Populate fields
            populateFields(optionalSchema, column);
        }
    }

    /**
     * Uses the current location as the key; if the same location is reached twice, the list gets
     * two entries while the column map keeps the later column.
     */
    private void populatePrimitiveField(Column column) {
        String avroLocField = _avroLocBuilder.get();
        _headerFields.add(avroLocField);
        _avroLoc2column.put(avroLocField, column);
    }

    private void populateRecordFields(Schema schema) {

        String recordFullname = schema.getFullName();
        // to avoid recursive RECORDS treatment
        if (_visitedRecords.contains(recordFullname)) {
            // recursive RECORD
            throw new RuntimeException(Messages.getMessage("CsvSaxReader.UnsupportedRecursiveInheritance", recordFullname));
        }
        // Pushed before the fields are walked and popped after them, so a record reused by sibling
        // fields is accepted, while one reached again inside itself throws.
        _visitedRecords.push(recordFullname);

        for (Field field: schema.getFields()) {

            // Each field opens a location level named after it and closes it after its subtree, so
            // leaf locations encode the field path.
            _avroLocBuilder.startField(field.name());

            Schema fieldSchema = field.schema();

            // Carrying the field makes the header name the field's original name.
            Column column = new Column(field);
            populateFields(
                    fieldSchema,
                    column);
            _avroLocBuilder.endField();
        }

        // done with this record
        _visitedRecords.pop();

    }

    private Map<String, Integer> computeFieldPositions(List<String> fields) {
        Map<String, Integer> positions = new HashMap<>();
        populateFieldPositions(fields, positions);
        return positions;
    }

    /**
     * Returns -1 for any location without a column, including the dropped terminator, so callers
     * can skip values that have no place in the row.
     */
    public int getFieldPosition(String avroLoc) {
        if (_field2pos == null) {
            return -1;
        }
        Integer position = _field2pos.get(avroLoc);
        return position == null ? -1 : position;
    }

    /**
     * Numbering follows list order: [x, y, z] maps x to 0, y to 1 and z to 2; a repeated location
     * keeps its last index.
     */
    private void populateFieldPositions(List<String> fields, Map<String, Integer> field2Pos) {
        int index = 0;
        for (String field: fields) {
            field2Pos.put(field, index++);
        }
    }

    /**
     * Default names are the prefix plus a 1-based index: prefix "col" with three columns gives
     * col_1, col_2, col_3. Otherwise each column's original name is used, null where it has none.
     */
    public List<String> getHeader(CsvConfiguration config) {
        boolean generateDefault = generateDefaultHeader(config);
        List<String> headerAsList = new ArrayList<>();
        if (generateDefault) {
            final String defaultName = config.getDefaultHeader();
            for (int i = 1; i <= _headerFields.size(); i++) {
                String name = defaultName + "_" + i;
                headerAsList.add(name);
            }
            return headerAsList;
        }

        // no default header, take from headerFields
        for (String avroLocField: _headerFields) {
            String columnName = getColumnName(_avroLoc2column.get(avroLocField));
            headerAsList.add(columnName);
        }

        return headerAsList;
    }

    /**
     * Default names apply only when reading, when the flag is set, and when the default header is
     * not blank.
     */
    protected boolean generateDefaultHeader(CsvConfiguration config) {
        if (!(config.isGenerateDefaultHeader() && _forReading && config.getDefaultHeader() != null && !config.getDefaultHeader().trim()
                .isEmpty())) {
            return false;

        }
        return true;
    }

    protected String getColumnName(Schema.Field field) {
        return field == null ? null : AvroSchemaUtils.getOriginalName(field);
    }

    /**
     * A field's name takes precedence over a schema's; null when the column is null or has
     * neither.
     */
    protected String getColumnName(Column column) {
        if (column != null) {
            if (column.hasField()) {
                return AvroSchemaUtils.getOriginalName(column.getField());
            }
            if (column.hasSchema()) {
                return AvroSchemaUtils.getOriginalName(column.getSchema());
            }
        }
        return null;
    }

    /**
     * Uses the writing format, so the delimiter and quoting match the data rows; an IOException
     * from the printer is rethrown unchecked.
     */
    public String getPrintedHeader(CsvConfiguration config) {
        try {
            CSVFormat format = CsvFormatUtil.getCSVFormatForWriting(config);
            // no record separator after the header
            format = format.builder().setRecordSeparator(null).build();
            StringWriter sw = new StringWriter();
            CSVPrinter printer = new CSVPrinter(sw, format);
            // print the header
            printer.printRecord(getHeader(config));
            printer.close();
            return sw.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a writing instance, so read-nested fields are walked into and default names never
     * apply.
     */
    public static String getPrintedHeader(CsvConfiguration config, Schema schema) {

        return new CsvHeaderFields(schema, false).getPrintedHeader(config);
    }

    /**
     * Name source for one column: either a record field or a union branch schema, with exactly one
     * set by each constructor.
     */
    private static class Column {

        private Schema.Field field;

        private Schema schema;

        public Column(Field field) {
            this.field = field;
        }

        public Column(Schema schema) {
            this.schema = schema;
        }

        public boolean hasField() {
            if (this.field != null) {
                return true;
            }
            return false;
        }

        public Field getField() {
            return field;
        }

        public boolean hasSchema() {
            if (this.schema != null) {
                return true;
            }
            return false;
        }

        public Schema getSchema() {
            return schema;
        }
    }
}
