package org.talend.transform.io.flat;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.flat.antlr.CharScanner;
import org.talend.transform.runtime.common.CommonDataFormats;
import org.talend.transform.runtime.common.CommonTypes;
import org.talend.transform.schema.SchemaExpressionConstants.ExpressionProperty;
import org.talend.transform.schema.SchemaExternalConstants;
import org.talend.transform.schema.SchemaFlatConstants;

/**
 * Builds the {@link FlatElemNode} tree of a flat schema, stores its root in the configuration and
 * has the stop lists built.
 * <p>
 * The root schema is a record. Each field of a record is an element named by the field: a record
 * gives a group whose fields are read in sequence, an array repeats its items (occurrences from
 * "talend.min.occurs", default 0, and "talend.max.occurs", default unbounded), an optional field
 * may be absent, a primitive is read as text. The properties of an element are read from the
 * field, then from its (item) schema: "talend.flat.initiator", "talend.flat.terminator",
 * "talend.flat.include.initiator", "talend.flat.include.terminator", "talend.flat.release",
 * "talend.flat.column", "talend.flat.offset", "talend.min.len" and "talend.max.len" (in a
 * positional configuration a field is exactly talend.max.len characters unless talend.min.len
 * says otherwise), "talend.data.type"/"talend.data.format", "talend.field.invisible",
 * "talend.row.element", "talend.flat.namespace.uri"/"talend.flat.qname" and the expressions
 * "talend.expr.present", "talend.expr.util", "talend.expr.loop.count", "talend.expr.offset",
 * "talend.expr.length". Initiators and terminators may hold the escapes \n, \r, \t, \\ and \\uXXXX.
 * Problems are added to the error list.
 */
public class FlatElemBuilder {

    private final FlatConfiguration _config;

    private final List<FlatElemBuilderError> _errors;

    private final Schema _schema;

    /** Every expression text, to find the operands */
    private final List<String> _expressions = new ArrayList<String>();

    private final List<FlatElemNode> _nodes = new ArrayList<FlatElemNode>();

    public FlatElemBuilder(FlatConfiguration config, List<FlatElemBuilderError> errors, Schema schema) {
        _config = config;
        _errors = errors;
        _schema = schema;
    }

    /**
     * Builds the tree and its stop lists; the root is stored in the configuration.
     */
    public void build() {
        Schema rootSchema = AvroSchemaUtils.getEffectiveSchema(_schema);
        if (!AvroSchemaUtils.isRecord(rootSchema)) {
            _errors.add(new FlatElemBuilderError(807,
                    Messages.getMessage("FlatElemBuilder_RootNotRecord", _schema.getFullName()))); //$NON-NLS-1$
            return;
        }
        FlatElemNode root = new FlatElemNode();
        String name = AvroSchemaUtils.getOriginalName(rootSchema);
        root._schema = rootSchema;
        root._elemLocalName = name;
        root._elemString = name;
        root._identifyingPath = "/" + name; //$NON-NLS-1$
        root._avroLoc = "/" + rootSchema.getName(); //$NON-NLS-1$
        setProperties(root, null, rootSchema, rootSchema);
        root._groupType = FlatElemNode.GROUP_SEQUENCE;
        root._groupContainer = true;
        _nodes.add(root);
        addFields(root, rootSchema);
        if (!_errors.isEmpty()) {
            return;
        }
        markOperands();
        _config.setRootDelimElem(root);
        new StopListBuilder(_config, _errors).build();
    }

    private void addFields(FlatElemNode parent, Schema recordSchema) {
        for (Schema.Field field : recordSchema.getFields()) {
            FlatElemNode node = buildField(parent, field);
            if (node != null) {
                parent.add(node);
            }
        }
    }

    private FlatElemNode buildField(FlatElemNode parent, Schema.Field field) {
        Schema fieldSchema = field.schema();
        boolean optional = AvroSchemaUtils.isOptional(fieldSchema);
        Schema mandatory = AvroSchemaUtils.getMandatorySchema(fieldSchema);
        FlatElemNode node = new FlatElemNode();
        String name = AvroSchemaUtils.getOriginalName(field);
        node._elemLocalName = name;
        node._elemString = name;
        node._identifyingPath = parent._identifyingPath + "/" + name; //$NON-NLS-1$
        node._avroLoc = parent._avroLoc + "/" + field.name(); //$NON-NLS-1$

        Schema item;
        if (AvroSchemaUtils.isArray(mandatory)) {
            item = AvroSchemaUtils.getEffectiveSchema(mandatory.getElementType());
            node._occurMinTimes = intProp(field, mandatory, SchemaExternalConstants.MIN_OCCURS, 0);
            node._occurMaxTimes = intProp(field, mandatory, SchemaExternalConstants.MAX_OCCURS, -1);
        } else {
            item = AvroSchemaUtils.getEffectiveSchema(mandatory);
            node._occurMinTimes = optional ? 0 : intProp(field, mandatory, SchemaExternalConstants.MIN_OCCURS, 1);
            node._occurMaxTimes = intProp(field, mandatory, SchemaExternalConstants.MAX_OCCURS, 1);
        }
        node._schema = item;
        node._canIterNotRoot = node._occurMaxTimes != 1 && node._occurMaxTimes != 0;
        setProperties(node, field, mandatory, item);
        _nodes.add(node);

        if (AvroSchemaUtils.isRecord(item)) {
            node._groupType = FlatElemNode.GROUP_SEQUENCE;
            node._groupContainer = true;
            node._rowElem = AvroSchemaUtils.isRow(item) || (node._canIterNotRoot && !hasRowAncestor(parent));
            addFields(node, item);
        } else {
            node._dataType = CommonTypes.toDataType(item);
            if (node._dataType == CommonTypes.DT_NONE) {
                _errors.add(new FlatElemBuilderError(807,
                        Messages.getMessage("FlatElemBuilder_UnsupportedSchema", node._identifyingPath, //$NON-NLS-1$
                                item.getType().getName())));
                return null;
            }
            node._dataFormat = CommonDataFormats.toDataFormat(item);
            if (node._dataFormat != CommonDataFormats.DF_DEFAULT) {
                node._decimalPositions = AvroSchemaUtils.getDecimalScale(item);
            }
            node._rowElem = AvroSchemaUtils.isRow(item);
            node._mayTerminateEarly = _config.isTruncatable() && node._minSize > 0;
        }
        return node;
    }

    private static boolean hasRowAncestor(FlatElemNode node) {
        for (FlatElemNode n = node; n != null; n = n.getParent()) {
            if (n._rowElem || n._canIterNotRoot) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the flat, size, visibility and expression properties of an element.
     */
    private void setProperties(FlatElemNode node, Schema.Field field, Schema schema, Schema item) {
        String initiator = prop(field, schema, item, SchemaFlatConstants.FLAT_INITIATOR);
        if (initiator != null && !initiator.isEmpty()) {
            node._origInitiator = StringEscapeUtils.unescapeDelimiter(initiator);
            node._initiator = toScannerString(node._origInitiator);
        }
        String terminator = prop(field, schema, item, SchemaFlatConstants.FLAT_TERMINATOR);
        if (terminator != null && !terminator.isEmpty()) {
            node._origTerminator = StringEscapeUtils.unescapeDelimiter(terminator);
            node._terminator = toScannerString(node._origTerminator);
        }
        node._includeInitiator = Boolean.parseBoolean(prop(field, schema, item, SchemaFlatConstants.FLAT_INCLUDE_INITIATOR));
        node._includeTerminator = Boolean.parseBoolean(prop(field, schema, item, SchemaFlatConstants.FLAT_INCLUDE_TERMINATOR));
        String release = prop(field, schema, item, SchemaFlatConstants.FLAT_RELEASE);
        if (release != null && !release.isEmpty()) {
            node._release = StringEscapeUtils.unescapeDelimiter(release);
        }
        node._column = intProp(field, schema, item, SchemaFlatConstants.FLAT_COLUMN, 0);
        node._startOffset = intProp(field, schema, item, SchemaFlatConstants.FLAT_OFFSET, 0);
        node._namespaceUri = prop(field, schema, item, SchemaFlatConstants.FLAT_NAMESPACE_URI);
        if (node._namespaceUri != null) {
            String qName = prop(field, schema, item, SchemaFlatConstants.FLAT_QNAME);
            node._qName = qName != null ? qName : node._elemLocalName;
        }

        node._maxSize = intProp(field, schema, item, SchemaExternalConstants.MAX_LENGTH, -1);
        node._minSize = intProp(field, schema, item, SchemaExternalConstants.MIN_LENGTH, -1);
        if (_config.isPositional() && node._minSize == -1) {
            node._minSize = node._maxSize;
        }

        boolean invisible = Boolean.parseBoolean(prop(field, schema, item, SchemaExternalConstants.FIELD_INVISIBLE));
        node._visible = !invisible;
        node._reportElem = !invisible || AvroSchemaUtils.isRecord(item);

        node._isPresentExprAsText = expression(field, schema, item, ExpressionProperty.IS_PRESENT);
        node._utilExprAsText = expression(field, schema, item, ExpressionProperty.UTIL);
        node._loopCountExprAsText = expression(field, schema, item, ExpressionProperty.LOOP_COUNT);
        node._offsetExprAsText = expression(field, schema, item, ExpressionProperty.OFFSET);
        node._lengthExprAsText = expression(field, schema, item, ExpressionProperty.LENGTH);
    }

    private String expression(Schema.Field field, Schema schema, Schema item, ExpressionProperty property) {
        String expr = prop(field, schema, item, property.getExprPropKey());
        if (expr != null && !expr.trim().isEmpty()) {
            _expressions.add(expr);
            return expr;
        }
        return null;
    }

    /**
     * Initiators and terminators are matched by the scanner, where a backslash escapes the next
     * character.
     */
    private String toScannerString(String s) {
        String escaped = s.replace("\\", "\\\\"); //$NON-NLS-1$ //$NON-NLS-2$
        if (_config.isBinaryPhysicalEncoding()) {
            escaped = CharScanner.encodeInitTerm(escaped, _config.getEncodingOrDefault());
        }
        return escaped;
    }

    /**
     * A value of the field, else of its schema, else of its item schema; null if none has it.
     */
    private static String prop(Schema.Field field, Schema schema, Schema item, String key) {
        String value = field == null ? null : field.getProp(key);
        if (value == null) {
            value = schema.getProp(key);
        }
        if (value == null && item != schema) {
            value = item.getProp(key);
        }
        return value;
    }

    private int intProp(Schema.Field field, Schema schema, Schema item, String key, int defaultValue) {
        String value = prop(field, schema, item, key);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            _errors.add(new FlatElemBuilderError(807,
                    Messages.getMessage("FlatElemBuilder_InvalidNumber", key, value))); //$NON-NLS-1$
            return defaultValue;
        }
    }

    private int intProp(Schema.Field field, Schema schema, String key, int defaultValue) {
        return intProp(field, schema, schema, key, defaultValue);
    }

    /**
     * An element whose location (as an expression names it, names from the root separated by
     * dots) appears in an expression records its value while parsing.
     */
    private void markOperands() {
        if (_expressions.isEmpty()) {
            return;
        }
        for (FlatElemNode node : _nodes) {
            String hpath = node._avroLoc.substring(1).replace('/', '.');
            for (String expr : _expressions) {
                if (expr.contains(hpath)) {
                    node._isOperand = true;
                    break;
                }
            }
        }
    }
}
