package org.talend.transform.avro;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.talend.transform.schema.SchemaExpressionConstants.ExpressionProperty;
import org.talend.transform.schema.SchemaExternalConstants;

/**
 * Utility class for the schema properties ("talend.*") defined on Avro schemas and fields: original, external and
 * DSQL names, invisibility, occurrences, lengths, type and XML-attribute wrappers, rows, choices, optional (nullable)
 * unions, logical types and expression properties.
 * <p>
 * An optional schema is a union of null and exactly one other type. A choice is any other union. A type wrapper is a
 * record named "__TypeWrapper_..." whose single field "type" holds the wrapped (union) schema.
 */
public class AvroSchemaUtils {

    private static final String LOGICAL_TYPE_PROP = "logicalType"; //$NON-NLS-1$

    /**
     * Should not be instantiated
     */
    private AvroSchemaUtils() {
    }

    // ---------------------------------------------------------------- names

    /**
     * @return the "talend.original.name" property, or the Avro name when it is absent
     */
    public static String getOriginalName(Schema schema) {
        String name = schema.getProp(SchemaExternalConstants.ORIGINAL_NAME);
        return name != null ? name : schema.getName();
    }

    /**
     * @return the "talend.original.name" property, or the Avro name when it is absent
     */
    public static String getOriginalName(Schema.Field field) {
        String name = getOriginalNameProp(field);
        return name != null ? name : field.name();
    }

    /**
     * @return the "talend.original.name" property, or null
     */
    public static String getOriginalNameProp(Schema.Field field) {
        return field.getProp(SchemaExternalConstants.ORIGINAL_NAME);
    }

    /**
     * @return the "talend.external.name" property, or null
     */
    public static String getExternalName(Schema schema) {
        return schema.getProp(SchemaExternalConstants.EXTERNAL_NAME);
    }

    /**
     * @return the "talend.external.name" property, or null
     */
    public static String getExternalName(Schema.Field field) {
        return field.getProp(SchemaExternalConstants.EXTERNAL_NAME);
    }

    /**
     * @return the "talend.dsql.name" property, or null
     */
    public static String getDsqlNameProp(Schema.Field field) {
        return field.getProp(SchemaExternalConstants.DSQL_NAME);
    }

    /**
     * The name of an element of a parent: the key when there is one, the element schema's original name when the field
     * is missing or invisible, otherwise the field's original name.
     */
    public static String resolveElementOriginalName(Schema elementSchema, Schema.Field field, String key) {
        if (key != null) {
            return key;
        }
        return field == null || isInvisible(field) ? getOriginalName(elementSchema) : getOriginalName(field);
    }

    public static boolean isFieldName(String name, Schema.Field field) {
        return name.equals(getOriginalName(field));
    }

    public static boolean isSchemaName(String name, Schema schema) {
        return name.equals(getOriginalName(schema));
    }

    /**
     * @return the field with this Avro name, or null when there is none or the schema is not a record
     */
    public static Schema.Field getFieldByName(Schema schema, String name) {
        return isRecord(schema) ? schema.getField(name) : null;
    }

    public static void addProp(SchemaBuilder.RecordBuilder<?> builder, String key, String value) {
        builder.prop(key, value);
    }

    // ---------------------------------------------------------------- other properties

    public static boolean isInvisible(Schema.Field field) {
        return isTrue(field.getProp(SchemaExternalConstants.FIELD_INVISIBLE));
    }

    public static boolean isInvisible(Schema schema) {
        return isTrue(schema.getProp(SchemaExternalConstants.FIELD_INVISIBLE));
    }

    public static boolean getNullable(Schema.Field field) {
        return isTrue(field.getProp(SchemaExternalConstants.FIELD_NULLABLE));
    }

    /**
     * @return the "talend.min.occurs" property, 1 by default
     */
    public static int getMinOccurs(Schema schema) {
        return getInt(schema, SchemaExternalConstants.MIN_OCCURS, 1);
    }

    /**
     * @return the "talend.max.occurs" property; by default -1 (unbounded) for an array and 1 otherwise
     */
    public static int getMaxOccurs(Schema schema) {
        return getInt(schema, SchemaExternalConstants.MAX_OCCURS, isArray(schema) ? -1 : 1);
    }

    /**
     * @return the "talend.min.len" property, -1 when it is absent
     */
    public static int getMinLength(Schema schema) {
        return getInt(schema, SchemaExternalConstants.MIN_LENGTH, -1);
    }

    /**
     * @return the "talend.max.len" property, -1 when it is absent
     */
    public static int getMaxLength(Schema schema) {
        return getInt(schema, SchemaExternalConstants.MAX_LENGTH, -1);
    }

    /**
     * @return the "talend.data.type" property (e.g. "uint", "decimal"), or null
     */
    public static String getOriginalDataType(Schema schema) {
        return schema.getProp(SchemaExternalConstants.DATA_TYPE);
    }

    /**
     * @return the "talend.data.format" property (e.g. "CCYYMMDD"), or null
     */
    public static String getOriginalDataFormat(Schema schema) {
        return schema.getProp(SchemaExternalConstants.DATA_FORMAT);
    }

    public static String getExpressionProperty(Schema schema, ExpressionProperty property) {
        return schema.getProp(property.getExprPropKey());
    }

    /**
     * @return the nested representation the field's value is read with, or null
     */
    public static String getReadNestedRep(Schema.Field field) {
        return getExpressionProperty(getEffectiveSchema(field), ExpressionProperty.IO_READ_NESTED);
    }

    /**
     * @return the representation of the URL the field's value is read from, or null
     */
    public static String getRealURLRep(Schema.Field field) {
        return getExpressionProperty(getEffectiveSchema(field), ExpressionProperty.IO_READ_URL_REP);
    }

    /**
     * @return the representation of the URL the field's value is written to, or null
     */
    public static String getWriteURLRep(Schema.Field field) {
        return getExpressionProperty(getEffectiveSchema(field), ExpressionProperty.IO_WRITE_URL_REP);
    }

    /**
     * @return the field's default value, the text "null" for a null default, or null when there is no default
     */
    public static Object defaultVal(Schema.Field field) {
        Object value = field.defaultVal();
        return value == JsonProperties.NULL_VALUE ? "null" : value; //$NON-NLS-1$
    }

    // ---------------------------------------------------------------- types

    public static boolean isOfType(Schema schema, Schema.Type type) {
        return schema.getType() == type;
    }

    public static boolean isRecord(Schema schema) {
        return isOfType(schema, Schema.Type.RECORD);
    }

    /**
     * @param acceptOptional true to also accept an optional record
     */
    public static boolean isRecord(Schema schema, boolean acceptOptional) {
        return isRecord(acceptOptional ? getMandatorySchema(schema) : schema);
    }

    public static boolean isArray(Schema schema) {
        return isOfType(schema, Schema.Type.ARRAY);
    }

    /**
     * @return true if the field is an array, optional or not
     */
    public static boolean isArray(Schema.Field field) {
        return isArray(getEffectiveSchema(field));
    }

    public static boolean isArrayOrOptionalArray(Schema schema) {
        return isArray(getMandatorySchema(schema));
    }

    public static boolean isArrayOfPrimitiveType(Schema schema) {
        return isArray(schema) && isPrimitiveType(schema.getElementType(), true);
    }

    /**
     * @return the (mandatory) item schema of an array or optional array
     */
    public static Schema getSchemaOfArrayElement(Schema schema) {
        return getMandatorySchema(getMandatorySchema(schema).getElementType());
    }

    public static boolean isMap(Schema schema) {
        return isOfType(schema, Schema.Type.MAP);
    }

    public static boolean isEnum(Schema schema) {
        return isOfType(schema, Schema.Type.ENUM);
    }

    /**
     * The symbols of an enum; a leading '_' added to make a symbol a valid Avro name is removed.
     */
    public static List<String> getEnumSymbols(Schema schema) {
        return schema.getEnumSymbols().stream().map(s -> s.startsWith("_") ? s.substring(1) : s) //$NON-NLS-1$
                .collect(Collectors.toList());
    }

    public static boolean isUnion(Schema schema) {
        return isOfType(schema, Schema.Type.UNION);
    }

    public static boolean isPrimitiveType(Schema schema) {
        switch (schema.getType()) {
        case STRING:
        case BYTES:
        case INT:
        case LONG:
        case FLOAT:
        case DOUBLE:
        case BOOLEAN:
        case FIXED:
        case NULL:
            return true;
        default:
            return false;
        }
    }

    /**
     * @param acceptOptional true to also accept an optional primitive
     */
    public static boolean isPrimitiveType(Schema schema, boolean acceptOptional) {
        return isPrimitiveType(acceptOptional ? getMandatorySchema(schema) : schema);
    }

    public static boolean isIntType(Schema schema) {
        return isOfType(schema, Schema.Type.INT);
    }

    public static boolean isLongType(Schema schema) {
        return isOfType(schema, Schema.Type.LONG);
    }

    public static boolean isFloatType(Schema schema) {
        return isOfType(schema, Schema.Type.FLOAT);
    }

    public static boolean isDoubleType(Schema schema) {
        return isOfType(schema, Schema.Type.DOUBLE);
    }

    public static boolean isBooleanType(Schema schema) {
        return isOfType(schema, Schema.Type.BOOLEAN);
    }

    public static boolean isBytesType(Schema schema) {
        return isOfType(schema, Schema.Type.BYTES);
    }

    public static boolean isByteType(Schema schema) {
        return SchemaExternalConstants.DATA_TYPE_BYTE.equals(getOriginalDataType(schema));
    }

    public static boolean isShortType(Schema schema) {
        return SchemaExternalConstants.DATA_TYPE_SHORT.equals(getOriginalDataType(schema));
    }

    public static boolean isUByteType(Schema schema) {
        return SchemaExternalConstants.DATA_TYPE_UBYTE.equals(getOriginalDataType(schema));
    }

    public static boolean isUShortType(Schema schema) {
        return SchemaExternalConstants.DATA_TYPE_USHORT.equals(getOriginalDataType(schema));
    }

    public static boolean isUIntType(Schema schema) {
        return SchemaExternalConstants.DATA_TYPE_UINT.equals(getOriginalDataType(schema));
    }

    /**
     * @return true for a decimal logical type or a "decimal" original data type
     */
    public static boolean isDecimalType(Schema schema) {
        return isDecimal(schema) || SchemaExternalConstants.DATA_TYPE_DECIMAL.equals(getOriginalDataType(schema));
    }

    // ---------------------------------------------------------------- logical types

    /**
     * @return the "logicalType" property, or null
     */
    public static String resolveLogicalType(Schema schema) {
        return schema.getProp(LOGICAL_TYPE_PROP);
    }

    public static boolean isDecimal(Schema schema) {
        return org.talend.maplang.mql.schema.avro.AvroSchemaUtils.isDecimal(schema);
    }

    public static boolean isDate(Schema schema) {
        return org.talend.maplang.mql.schema.avro.AvroSchemaUtils.isDate(schema);
    }

    public static boolean isTimeMillis(Schema schema) {
        return org.talend.maplang.mql.schema.avro.AvroSchemaUtils.isTime(schema);
    }

    public static boolean isTimestampMillis(Schema schema) {
        return org.talend.maplang.mql.schema.avro.AvroSchemaUtils.isDateTime(schema);
    }

    public static boolean isDuration(Schema schema) {
        return org.talend.maplang.mql.schema.avro.AvroSchemaUtils.isLogicalType(schema,
                org.talend.maplang.mql.schema.avro.AvroSchemaUtils.LOGICAL_TYPE_DURATION);
    }

    /**
     * @return the "precision" of a decimal logical type, else the "talend.decimal.precision" property, else 0
     */
    public static int getDecimalPrecision(Schema schema) {
        return getInt(schema, "precision", getInt(schema, SchemaExternalConstants.DECIMAL_PRECISION, 0)); //$NON-NLS-1$
    }

    /**
     * @return the "scale" of a decimal logical type, else the "talend.decimal.scale" property, else 0
     */
    public static int getDecimalScale(Schema schema) {
        return getInt(schema, "scale", getInt(schema, SchemaExternalConstants.DECIMAL_SCALE, 0)); //$NON-NLS-1$
    }

    // ---------------------------------------------------------------- optional, choices and wrappers

    public static boolean isOptional(Schema schema) {
        return org.talend.maplang.mql.schema.avro.AvroSchemaUtils.isOptional(schema);
    }

    public static boolean isOptional(Schema.Field field) {
        return isOptional(field.schema());
    }

    /**
     * @return the non-null type of an optional schema, or null for any other schema
     */
    public static Schema getOptionalSchema(Schema schema) {
        return org.talend.maplang.mql.schema.avro.AvroSchemaUtils.getOptionalSchema(schema);
    }

    /**
     * @return the non-null type of an optional schema, or the schema itself
     */
    public static Schema getMandatorySchema(Schema schema) {
        return isOptional(schema) ? getOptionalSchema(schema) : schema;
    }

    /**
     * Same as {@link #getMandatorySchema(Schema)}.
     */
    public static Schema unpackNullableUnion(Schema schema) {
        return getMandatorySchema(schema);
    }

    /**
     * @return the schema with its optional union removed and its type wrapper unwrapped
     */
    public static Schema getEffectiveSchema(Schema schema) {
        Schema mandatory = getMandatorySchema(schema);
        return isTypeWrapper(mandatory) ? getMandatorySchema(unwrapSchema(mandatory)) : mandatory;
    }

    public static Schema getEffectiveSchema(Schema.Field field) {
        return getEffectiveSchema(field.schema());
    }

    /**
     * @return the effective schema, or for an array the effective schema of its (innermost) items
     */
    public static Schema getInnerSchema(Schema schema) {
        Schema inner = getEffectiveSchema(schema);
        while (isArray(inner)) {
            inner = getEffectiveSchema(inner.getElementType());
        }
        return inner;
    }

    public static Schema getInnerSchema(Schema.Field field) {
        return getInnerSchema(field.schema());
    }

    /**
     * @return true for a union that is not optional
     */
    public static boolean isChoice(Schema schema) {
        return org.talend.maplang.mql.schema.avro.AvroSchemaUtils.isChoice(schema);
    }

    public static boolean isChoiceOrWrappedChoice(Schema schema) {
        return isChoice(unwrapSchemaIfWrapped(schema));
    }

    public static boolean isChoiceOrArrayOfChoices(Schema schema) {
        return isChoice(getInnerSchema(schema));
    }

    /**
     * @return the index in the union types of the alternative with this original or Avro name (the alternative or
     *         the schema it wraps), or null
     */
    public static Integer getAlternativeByName(Schema unionSchema, String name) {
        List<Schema> types = unionSchema.getTypes();
        for (int i = 0; i < types.size(); i++) {
            Schema alt = types.get(i);
            Schema unwrapped = unwrapSchemaIfWrapped(alt);
            if (isSchemaName(name, alt) || name.equals(alt.getName()) || isSchemaName(name, unwrapped)) {
                return i;
            }
        }
        return null;
    }

    /**
     * @return the index of the alternative in the union types, or null
     */
    public static Integer getAlternativeBySchema(Schema unionSchema, Schema alternativeSchema) {
        int index = unionSchema.getTypes().indexOf(alternativeSchema);
        return index < 0 ? null : index;
    }

    /**
     * @param index the index among the non-null alternatives
     */
    public static Schema getAlternativeByIndex(Schema unionSchema, int index) {
        return unionSchema.getTypes().stream().filter(s -> s.getType() != Schema.Type.NULL).collect(Collectors.toList())
                .get(index);
    }

    /**
     * @return the array alternative whose items are the element schema, or null
     */
    public static Schema matchSchema(Schema elementSchema, Schema alternativeSchema) {
        Schema schema = getMandatorySchema(unwrapSchemaIfWrapped(getMandatorySchema(alternativeSchema)));
        return isArray(schema) && schema.getElementType() == elementSchema ? schema : null;
    }

    public static boolean isTypeWrapper(Schema schema) {
        return isRecord(schema) && schema.getName().startsWith(SchemaExternalConstants.TYPE_WRAPPER_NAME_PREFIX);
    }

    /**
     * @return the schema of the "type" field of a type wrapper
     */
    public static Schema unwrapSchema(Schema schema) {
        return schema.getField(SchemaExternalConstants.TYPE_WRAPPER_FIELD_NAME).schema();
    }

    public static Schema unwrapSchemaIfWrapped(Schema schema) {
        return isTypeWrapper(schema) ? unwrapSchema(schema) : schema;
    }

    // ---------------------------------------------------------------- XML attributes

    /**
     * An XML attributes wrapper is a record "__XmlAttributesWrapper_..." holding an element value (field 0) and its
     * attributes record (field 1).
     */
    public static boolean isXmlAttributesWrapper(Schema schema) {
        return isRecord(schema)
                && schema.getName().startsWith(SchemaExternalConstants.XML_ATTRIBUTES_WRAPPER_NAME_PREFIX);
    }

    /**
     * @return true if the field (or its schema) carries the "talend.xml.attributes" property
     */
    public static boolean isXmlAttributes(Schema.Field field) {
        return isTrue(field.getProp(SchemaExternalConstants.XML_ATTRIBUTES))
                || isTrue(getEffectiveSchema(field).getProp(SchemaExternalConstants.XML_ATTRIBUTES));
    }

    /**
     * @return the attributes record of an element schema, or null
     */
    public static Schema getXmlAttributesSchema(Schema schema) {
        Schema element = getEffectiveSchema(schema);
        if (isXmlAttributesWrapper(element) && element.getFields().size() > 1) {
            return getEffectiveSchema(element.getFields().get(1));
        }
        if (isRecord(element)) {
            for (Schema.Field field : element.getFields()) {
                if (isXmlAttributes(field)) {
                    return getEffectiveSchema(field);
                }
            }
        }
        return null;
    }

    /**
     * @param name the attribute's original name, e.g. "xsi:type"
     * @return the attribute field, or null
     */
    public static Schema.Field getXmlAttributeSchema(Schema attributesSchema, String name) {
        for (Schema.Field field : attributesSchema.getFields()) {
            if (isFieldName(name, field)) {
                return field;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- rows

    /**
     * @return true for a record marked as the element iterated over as rows ("talend.row.element")
     */
    public static boolean isRow(Schema schema) {
        return isRecord(schema) && isTrue(schema.getProp(SchemaExternalConstants.ROW_ELEMENT));
    }

    /**
     * @return true for a record holding an array of rows
     */
    public static boolean isRows(Schema schema) {
        return getRow(schema) != schema;
    }

    /**
     * @return the row schema of a rows record, or the schema itself
     */
    public static Schema getRow(Schema schema) {
        if (isRecord(schema)) {
            for (Schema.Field field : schema.getFields()) {
                Schema fieldSchema = getEffectiveSchema(field);
                if (isArray(fieldSchema) && isRow(getEffectiveSchema(fieldSchema.getElementType()))) {
                    return getEffectiveSchema(fieldSchema.getElementType());
                }
            }
        }
        return schema;
    }

    // ---------------------------------------------------------------- helpers

    private static boolean isTrue(String value) {
        return Boolean.parseBoolean(value);
    }

    /**
     * Reads an integer property stored as a number or a text; "unbounded" gives -1.
     */
    private static int getInt(Schema schema, String key, int defaultValue) {
        Object value = schema.getObjectProp(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return "unbounded".equals(value) ? -1 : Integer.parseInt(value.toString().trim()); //$NON-NLS-1$
    }
}
