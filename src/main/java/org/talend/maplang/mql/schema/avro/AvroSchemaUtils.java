/*
 * Static helpers for reading Avro schemas in MQL terms. They detect optional unions (null plus one
 * type) and choice unions, test logical types and custom properties, and find record fields or
 * their positions by plain Avro name, dsql name or escaped original name. getSchema derives an
 * Avro schema from a runtime value; a map value yields a map schema merged from all of its values,
 * nested maps included. The toMqlSchema and toAvroSchema overloads convert between Avro and
 * MqlSchema, either through MqlSchemaBuilder with an AvroSchemaContentProvider or through
 * CustomSchemaBuilder with an AvroSchemaBuilder. Property names come from a SchemaNamesConfig, or
 * from its default config when none is passed.
 */
package org.talend.maplang.mql.schema.avro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericContainer;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.schema.SchemaCache;
import org.talend.maplang.mql.schema.SchemaContentProvider;
import org.talend.maplang.mql.schema.SchemaContext;
import org.talend.maplang.mql.schema.SchemaNamesConfig;
import org.talend.maplang.mql.schema.impl.CustomSchemaBuilder;
import org.talend.maplang.mql.schema.impl.MqlSchemaBuilder;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.impl.PrimitiveMqlSchema;

public class AvroSchemaUtils {

    /**
     * Enum property naming the type of its symbols; AvroSchemaContentProvider reads it in
     * getSymbolType.
     */
    public static final String DEFAULT_ENUM_SYMBOL_TYPE = "talend.data.type";

    public static final String LOGICAL_TYPE_PROP = "logicalType";

    public static final String LOGICAL_TYPE_DECIMAL = "decimal";

    public static final String LOGICAL_TYPE_DATE = "date";

    public static final String LOGICAL_TYPE_DURATION = "duration"; // not supported.

    public static final String LOGICAL_TYPE_TIME_MILLIS = "time-millis";

    public static final String LOGICAL_TYPE_TIMESTAMP_MILLIS = "timestamp-millis";

    public static final String LOGICAL_TYPE_DECIMAL_PRECISION = "precision";

    public static final String LOGICAL_TYPE_DECIMAL_SCALE = "scale";

    public static final Schema STRING_SCHEMA = Schema.create(Type.STRING);

    public static final Schema BOOLEAN_SCHEMA = Schema.create(Type.BOOLEAN);

    public static final Schema DOUBLE_SCHEMA = Schema.create(Type.DOUBLE);

    public static final Schema FLOAT_SCHEMA = Schema.create(Type.FLOAT);

    public static final Schema LONG_SCHEMA = Schema.create(Type.LONG);

    public static final Schema INT_SCHEMA = Schema.create(Type.INT);

    /**
     * Returned by getSchema when no type can be worked out for a value, including null.
     */
    public static final Schema NULL_SCHEMA = Schema.create(Type.NULL);

    public static boolean isOptional(Schema schema) {
        // Branch order does not matter: a union of string and null is optional, but a union of
        // null, int and string is not.
        return hasNullAlternative(schema) && schema.getTypes().size() == 2;
    }

    public static Schema removeOptional(Schema schema) {
        if (isOptional(schema)) {
            return getOptionalSchema(schema);
        }
        return schema;
    }

    public static boolean hasNullAlternative(Schema schema) {
        // A non-union returns false here instead of throwing, unlike getNullAlternativeIndex.
        if (schema.getType() != Type.UNION) {
            return false;
        }

        for (Schema altSchema : schema.getTypes()) {
            if (altSchema.getType() == Type.NULL) {
                return true;
            }
        }

        return false;
    }

    public static int getNullAlternativeIndex(Schema schema) {
        if (schema.getType() != Type.UNION) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.notUnion", schema));
        }

        List<Schema> types = schema.getTypes();
        // Gives the first null branch, e.g. 1 for a union of string and null, or -1 for a union
        // with no null branch.
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).getType() == Type.NULL) {
                return i;
            }
        }

        return -1;
    }


    public static Schema getOptionalSchema(Schema schema) {
        // Returns the non-null branch wherever it sits; a schema that is not optional gives null,
        // whereas removeOptional gives the schema back.
        if (isOptional(schema)) {
            for (Schema altSchema : schema.getTypes()) {
                if (altSchema.getType() != Type.NULL) {
                    return altSchema;
                }
            }
        }
        return null;
    }

    public static boolean isUnion(Schema schema) {
        return schema.getType() == Type.UNION;
    }

    public static boolean isChoice(Schema schema) {
        // True for a union of two non-null types, for one with three or more branches, and for a
        // single-branch union.
        return isUnion(schema) && !isOptional(schema);
    }

    public static boolean isDate(Schema schema) {
        return isLogicalType(schema, LOGICAL_TYPE_DATE);
    }

    public static boolean isTime(Schema schema) {
        return isLogicalType(schema, LOGICAL_TYPE_TIME_MILLIS);
    }

    public static boolean isDateTime(Schema schema) {
        return isLogicalType(schema, LOGICAL_TYPE_TIMESTAMP_MILLIS);
    }

    public static boolean isDecimal(Schema schema) {
        return isLogicalType(schema, LOGICAL_TYPE_DECIMAL);
    }

    public static boolean isLogicalType(Schema schema, String logicalType) {
        // Compares the raw logicalType property string; when the property is absent, the
        // comparison is false.
        return logicalType.equals(schema.getProp(LOGICAL_TYPE_PROP));
    }

    public static Schema getSchema(Object value) {
        // Records and other generic containers carry their own schema; maps get one built from
        // their values; other non-null values are mapped through ExprValueType to a primitive MQL
        // schema and then built as Avro.
        if (value instanceof GenericContainer) {
            return ((GenericContainer) value).getSchema();
        } else if (value instanceof Map<?, ?>) {
            // The schema depends only on the values; for an empty map this returns null rather
            // than NULL_SCHEMA.
            return buildAvroMapSchema((Map) value);
        } else if (value != null) {
            ExprValueType exprValueType = ExprValueType.getType(value.getClass());
            if (exprValueType != null) {
                MqlSchema schema = MqlSchemaUtils.get(exprValueType);
                if (schema instanceof PrimitiveMqlSchema) {
                    PrimitiveMqlSchema primitiveSchema = (PrimitiveMqlSchema) schema;
                    // A BigDecimal gets a copy of the decimal schema with its own scale set, e.g.
                    // 12.345 gives scale 3.
                    if (primitiveSchema.isDecimal() && value instanceof BigDecimal) {
                        primitiveSchema = (PrimitiveMqlSchema) primitiveSchema.copy();
                        primitiveSchema.setScale(((BigDecimal) value).scale());
                    }
                    AvroSchemaBuilder builder = new AvroSchemaBuilder();
                    return builder.primitive(primitiveSchema);
                }
            }
        }

        // If we can not identify a type, we return NULL schema.
        return NULL_SCHEMA;
    }

    @SuppressWarnings("unchecked")
    private static Schema buildAvroMapSchema(Map<String, Object> avroMap) {
        return buildAvroMapSchema(avroMap.values());
    }

    /**
     * The set drops equal schemas, so ten strings and one null value give a union of just string
     * and null. Values that are all strings give map of string, with no union.
     */
    private static Schema buildAvroMapSchema(Collection<?> values) {
        Schema valueSchema = null;
        Set<Schema> valueSchemaSet = new HashSet<Schema>();
        // A union holds one map and one decimal branch at most: nested maps give one map schema
        // built from all their values, and decimals one schema with the largest scale.
        List<Object> nestedMapValues = null;
        BigDecimal widestDecimal = null;
        for (Object value : values) {
            if (value instanceof Map<?, ?>) {
                if (nestedMapValues == null) {
                    nestedMapValues = new ArrayList<Object>();
                }
                // Entries of all nested maps are pooled, so the sibling maps {a: "x"} and {b: 1}
                // are described by one map schema that covers both values.
                nestedMapValues.addAll(((Map<?, ?>) value).values());
                continue;
            }
            if (value instanceof BigDecimal) {
                // Keeps the decimal with the largest scale, e.g. 1.5 and 2.125 give 2.125 (scale
                // 3); on equal scales the first one seen stays.
                if (widestDecimal == null || ((BigDecimal) value).scale() > widestDecimal.scale()) {
                    widestDecimal = (BigDecimal) value;
                }
                continue;
            }
            // A null value maps to NULL_SCHEMA, which adds a null branch to the value type.
            Schema valSchema = getSchema(value);
            if (valSchema != null) {
                valueSchemaSet.add(valSchema);
            }
        }
        // Empty nested maps give no map schema, which then adds no value type.
        Schema nestedMapSchema = nestedMapValues != null ? buildAvroMapSchema(nestedMapValues) : null;
        if (nestedMapSchema != null) {
            valueSchemaSet.add(nestedMapSchema);
        }
        if (widestDecimal != null) {
            valueSchemaSet.add(getSchema(widestDecimal));
        }
        if (!valueSchemaSet.isEmpty()) {
            if (valueSchemaSet.size() > 1) {
                // mixed value
                SchemaBuilder.UnionAccumulator<Schema> unionAcc = null;
                // Branches are added in HashSet iteration order, so the order of union branches is
                // not fixed.
                for (Iterator<Schema> iter = valueSchemaSet.iterator(); iter.hasNext();) {
                    Schema schema = iter.next();
                    if (unionAcc == null) {
                        unionAcc = SchemaBuilder.builder().unionOf().type(schema);
                    } else {
                        unionAcc = unionAcc.and().type(schema);
                    }
                }
                valueSchema = unionAcc.endUnion();
            } else {
                valueSchema = valueSchemaSet.iterator().next();
            }
            return SchemaBuilder.builder().map().values(valueSchema);
        }
        // Reached when there were no values, or only nested maps that were empty.
        return null;
    }

    @SuppressWarnings("unchecked")
    public static MqlSchema buildMqlSchema(SchemaContext context, Schema schema) {
        // The context's schema config and cache are expected to be Avro ones.
        MqlSchemaBuilder<Schema> builder = new MqlSchemaBuilder<>(context, (SchemaContentProvider<Schema>) context.getSchemaConfig().getSchemaContentProvider(),
                (SchemaCache<Schema>) context.getSchemaCache());
        return builder.buildMqlSchema(schema);
    }

    public static MqlSchema toMqlSchema(SchemaContext context, Schema schema, SchemaNamesConfig avroConfig,
            SchemaCache<Schema> schemaCache) {
        // A new provider is made per call; this overload shares the given cache with the builder,
        // while the one below builds without a cache.
        AvroSchemaContentProvider avroSchemaContentProvider = new AvroSchemaContentProvider(avroConfig);
        MqlSchemaBuilder<Schema> mqlSchemaBuilder = new MqlSchemaBuilder<>(context, avroSchemaContentProvider, schemaCache);
        return mqlSchemaBuilder.buildMqlSchema(schema);
    }

    public static MqlSchema toMqlSchema(SchemaContext context, Schema schema, SchemaNamesConfig avroConfig) {
        AvroSchemaContentProvider avroSchemaContentProvider = new AvroSchemaContentProvider(avroConfig);
        MqlSchemaBuilder<Schema> mqlSchemaBuilder = new MqlSchemaBuilder<>(context, avroSchemaContentProvider);
        return mqlSchemaBuilder.buildMqlSchema(schema);
    }

    public static MqlSchema toMqlSchema(SchemaContext context, Schema schema) {
        // Uses the default names config for field-name properties.
        return toMqlSchema(context, schema, SchemaNamesConfig.getDefaultSchemaNamesConfig());
    }

    public static Schema toAvroSchema(MqlSchema mqlSchema) {
        return toAvroSchema(mqlSchema, SchemaNamesConfig.getDefaultSchemaNamesConfig());
    }

    public static Schema toAvroSchema(MqlSchema mqlSchema, SchemaNamesConfig avroConfig) {
        // Only the first original-name property is passed on, so built fields record their
        // original name under that one property.
        AvroSchemaBuilder avroSchemaBuilder = new AvroSchemaBuilder(avroConfig.getDsqlNameProp(), AvroUtils.getFirstOriginalNameProp(avroConfig.getOriginalNameProps()));
        // No schema context is given to the builder here, unlike the overload that takes one.
        CustomSchemaBuilder<Schema> builder = new CustomSchemaBuilder<>(null, avroSchemaBuilder);
        return builder.buildSchema(mqlSchema);
    }

    public static Schema toAvroSchema(MqlSchema mqlSchema, SchemaContext context, SchemaNamesConfig avroConfig) {
        AvroSchemaBuilder avroSchemaBuilder = new AvroSchemaBuilder(avroConfig.getDsqlNameProp(), AvroUtils.getFirstOriginalNameProp(avroConfig.getOriginalNameProps()));
        CustomSchemaBuilder<Schema> builder = new CustomSchemaBuilder<>(context, avroSchemaBuilder);
        return builder.buildSchema(mqlSchema);
    }

    @SuppressWarnings("unchecked")
    public static Schema toAvroSchema(MqlSchema mqlSchema, SchemaContext context) {
        SchemaCache<?> schemaCache = context.getSchemaCache();
        // A cached entry is used only if it is an Avro Schema; anything else falls through to a
        // fresh build with the context's configured builder and cache.
        Object schema = schemaCache.getSchema(mqlSchema);
        if (schema instanceof Schema) {
            return (Schema) schema;
        }
        org.talend.maplang.mql.schema.SchemaBuilder<Schema> avroSchemaBuilder = (org.talend.maplang.mql.schema.SchemaBuilder<Schema>) context.getSchemaConfig().getSchemaBuilder();
        CustomSchemaBuilder<Schema> builder = new CustomSchemaBuilder<>(context, avroSchemaBuilder, context.getSchemaCache());
        return builder.buildSchema(mqlSchema);
    }

    public static boolean hasEnumSymbolTypeProp(Schema schema) {
        return hasCustomProp(schema, DEFAULT_ENUM_SYMBOL_TYPE);
    }

    public static boolean hasCustomProp(Schema schema, String prop) {
        return schema.getProp(prop) != null;
    }

    public static String getCustomProp(Schema schema, String prop) {
        return schema.getProp(prop);
    }

    public static Type getSchemaType(String typeName) {
        // Matching ignores case using the ROOT locale, so "Integer" and "BOOL" resolve the same
        // under any default locale; names not listed, such as "bytes", throw.
        switch (typeName.toLowerCase(Locale.ROOT)) {
        case "int":
        case "integer":
            return Type.INT;
        case "long":
            return Type.LONG;
        case "bool":
        case "boolean":
            return Type.BOOLEAN;
        case "float":
            return Type.FLOAT;
        case "double":
            return Type.DOUBLE;
        case "string":
            return Type.STRING;
        default:
            throw new MqlSchemaException(Messages.getMessage("AvroSchemaUtils.unsupportedDataType", typeName));
        }
    }

    public static Field getField(Schema schema, String name, SchemaNamesConfig avroConfig) {
        // An escaped name is unescaped and matched only against original-name properties; a plain
        // name is tried as an Avro field name, then as a dsql name. An optional record schema is
        // unwrapped first.
        boolean escaped = DslEscapeUtils.isEscaped(name);
        String fieldName = escaped ? DslEscapeUtils.unescape(name) : name;
        // A name that is not a valid Avro name cannot match a field directly, so only the
        // dsql-name search is tried for it.
        boolean validAvroName = escaped ? false : AvroUtils.isValidAvroName(name);
        Schema recordSchema = removeOptional(schema);

        if (escaped) {
            return getFieldWithOriginalName(recordSchema, fieldName, avroConfig.getOriginalNameProps());
        } else {
            return getFieldWithDsqlName(recordSchema, fieldName, validAvroName, avroConfig.getDsqlNameProp());
        }
    }

    public static Field getFieldWithDsqlName(Schema schema, String name, boolean validAvroName, String dsqlNameProp) {
        // get the field, first with a valid Avro name, next, if not found and in
        // case a dsql name has been defined, try with the dsql name,
        // finally return NULL.
        Field field = null;
        if (validAvroName) {
            field = schema.getField(name);
        }
        if (field == null) {
            // Fields are scanned in declaration order and the first whose dsql property equals the
            // name wins; fields without that property are skipped.
            Optional<Field> optionalField = schema.getFields().stream().filter(
                    f -> AvroUtils.hasDsqlName(f, dsqlNameProp)
                            && AvroUtils.getDsqlName(f, dsqlNameProp).equals(name))
                    .findFirst();
            field = optionalField.isPresent() ? optionalField.get() : null;
        }
        return field;
    }

    public static Field getFieldWithOriginalName(Schema schema, String name, String[] originalNameProps) {
        // get the field matching given original name
        Optional<Field> optionalField = schema.getFields().stream().filter(
                f -> AvroUtils.hasOriginalName(f, originalNameProps) && AvroUtils.getOriginalName(f, originalNameProps).equals(name))
                .findFirst();
        return (optionalField.isPresent()) ? optionalField.get() : null;
    }

    /**
     * Same resolution rules as getField, but it returns the field's position, or -1 when nothing
     * matches.
     */
    public static int getFieldIndex(Schema schema, String name, SchemaNamesConfig avroConfig) {
        boolean escaped = DslEscapeUtils.isEscaped(name);
        String fieldName = escaped ? DslEscapeUtils.unescape(name) : name;
        boolean validAvroName = escaped ? false : AvroUtils.isValidAvroName(name);
        Schema recordSchema = removeOptional(schema);

        if (escaped) {
            return getFieldIndexWithOriginalName(recordSchema, fieldName, avroConfig.getOriginalNameProps());
        } else {
            return getFieldIndexWithDsqlName(recordSchema, fieldName, validAvroName, avroConfig.getDsqlNameProp());
        }
    }

    public static int getFieldIndexWithDsqlName(Schema schema, String name, boolean validAvroName, String dsqlNameProp) {
        // get the field index, first with a valid Avro name, next, if not found and
        // in case a dsql name has been defined, try with the dsql name,
        // finally return -1 if field not found.
        int fieldIndex = -1;
        List<Field> fields = schema.getFields();
        if (validAvroName) {
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).name().equals(name)) {
                    fieldIndex = i;
                    break;
                }
            }
        }
        // The dsql-name search runs only when the plain name did not match, so a real field name
        // takes precedence over an equal dsql name on another field.
        if (fieldIndex < 0) {
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                if (AvroUtils.hasDsqlName(field, dsqlNameProp)
                        && AvroUtils.getDsqlName(field, dsqlNameProp).equals(name)) {
                    fieldIndex = i;
                    break;
                }
            }
        }
        return fieldIndex;
    }

    public static int getFieldIndexWithOriginalName(Schema schema, String name, String[] originalNameProps) {
        // get the field matching given original name
        int fieldIndex = -1;
        List<Field> fields = schema.getFields();
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            if (AvroUtils.hasOriginalName(field, originalNameProps)
                    && AvroUtils.getOriginalName(field, originalNameProps).equals(name)) {
                fieldIndex = i;
                break;
            }
        }
        return fieldIndex;
    }

    public static int getLogicalTypeDecimalScale(Schema schema) {
        // Gives 0 when the scale property is absent.
        return getIntegerCustomProp(schema, LOGICAL_TYPE_DECIMAL_SCALE);
    }

    private static boolean hasLogicalTypeDecimalScale(Schema schema) {
        return hasIntegerCustomProp(schema, LOGICAL_TYPE_DECIMAL_SCALE);
    }

    private static boolean hasIntegerCustomProp(Schema schema, String propKey) {
        return schema.getObjectProp(propKey) != null;
    }

    /**
     * The scale may be stored as a number or as a string: "2" parses to 2, while a string that is
     * not a number throws NumberFormatException; any other object is cast to Integer.
     */
    private static int getIntegerCustomProp(Schema schema, String propKey) {
        Object o = schema.getObjectProp(propKey);
        if (o == null) {
            return 0;
        } else if (o instanceof String) {
            return Integer.parseInt((String) o);
        } else {
            return (Integer) o;
        }
    }

    public static boolean isDecimalScaleDefined(Schema schema) {
         // Both must hold: the decimal logical type and a scale property of any value type.
         return isDecimal(schema) && (hasLogicalTypeDecimalScale(schema));
    } 

    public static int getDecimalScale(Schema schema) {
        if (isDecimal(schema)) {
            return getLogicalTypeDecimalScale(schema);
        } else {
            return 0;
        }
    }
}
