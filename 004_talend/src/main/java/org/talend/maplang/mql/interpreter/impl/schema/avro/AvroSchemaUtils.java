/*
 * Static helpers for Avro schemas in the MQL interpreter. They classify unions as optional or
 * choice, test logical types and custom props, and infer an Avro schema from a runtime value,
 * merging map value schemas into one map schema. They also convert between Avro schemas and
 * MqlSchema through the builder classes, and find record fields or field indexes by Avro name,
 * DSQL-name prop or original-name prop. No call order is required, and the only shared state is
 * the constant strings and schema instances.
 */
package org.talend.maplang.mql.interpreter.impl.schema.avro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericContainer;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.schema.CustomSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;

public class AvroSchemaUtils {

    /**
     * Only the presence of this prop on a schema is tested by hasEnumSymbolTypeProp; its value is
     * never read here.
     */
    public static final String DEFAULT_ENUM_SYMBOL_TYPE = "talend.data.type";

    /**
     * isLogicalType compares the string stored under this key with one of the LOGICAL_TYPE_*
     * values below.
     */
    public static final String LOGICAL_TYPE_PROP = "logicalType";
    public static final String LOGICAL_TYPE_DECIMAL = "decimal";
    public static final String LOGICAL_TYPE_DATE = "date";
    public static final String LOGICAL_TYPE_DURATION = "duration";
    public static final String LOGICAL_TYPE_TIME_MILLIS = "time-millis";
    public static final String LOGICAL_TYPE_TIMESTAMP_MILLIS = "timestamp-millis";
    public static final String LOGICAL_TYPE_DECIMAL_PRECISION = "precision";
    public static final String LOGICAL_TYPE_DECIMAL_SCALE = "scale";

    /**
     * Shared schema instances; NULL_SCHEMA is what getSchema returns for null or unmapped values.
     */
    public static final Schema STRING_SCHEMA = Schema.create(Schema.Type.STRING);
    public static final Schema BOOLEAN_SCHEMA = Schema.create(Schema.Type.BOOLEAN);
    public static final Schema DOUBLE_SCHEMA = Schema.create(Schema.Type.DOUBLE);
    public static final Schema FLOAT_SCHEMA = Schema.create(Schema.Type.FLOAT);
    public static final Schema LONG_SCHEMA = Schema.create(Schema.Type.LONG);
    public static final Schema INT_SCHEMA = Schema.create(Schema.Type.INT);
    public static final Schema NULL_SCHEMA = Schema.create(Schema.Type.NULL);

    /**
     * A type wrapper is recognised by its name prefix alone, and the wrapped schema is the schema
     * of its field named by TYPE_WRAPPER_FIELD_NAME.
     */
    public static final String TYPE_WRAPPER_NAME_PREFIX = "__TypeWrapper_";
    public static final String TYPE_WRAPPER_FIELD_NAME = "type";

    /**
     * Any schema whose name starts with the prefix counts, whatever its fields are.
     */
    public static boolean isTypeWrapper(Schema schema) {
        return schema.getName().startsWith(TYPE_WRAPPER_NAME_PREFIX);
    }

    /**
     * Assumes a wrapper record that has a "type" field; unwrapSchemaIfWrapped guards this call
     * with isTypeWrapper.
     */
    public static Schema unwrapSchema(Schema schema) {
        return schema.getField(TYPE_WRAPPER_FIELD_NAME).schema();
    }

    public static Schema unwrapSchemaIfWrapped(Schema schema) {
        return isTypeWrapper(schema) ? unwrapSchema(schema) : schema;
    }

    /**
     * Optional means exactly two branches, one of them NULL, e.g. ["null","string"];
     * ["null","int","string"] has a null branch but is not optional.
     */
    public static boolean isOptional(Schema schema) {
        return hasNullAlternative(schema) && schema.getTypes().size() == 2;
    }

    /**
     * Unlike getOptionalSchema, a schema that is not optional is returned unchanged rather than
     * replaced by null.
     */
    public static Schema removeOptional(Schema schema) {
        if (AvroSchemaUtils.isOptional(schema)) {
            return AvroSchemaUtils.getOptionalSchema(schema);
        }
        return schema;
    }

    /**
     * Returns false for a non-union instead of throwing, so it can be called on any schema.
     */
    public static boolean hasNullAlternative(Schema schema) {
        if (schema.getType() != Schema.Type.UNION) {
            return false;
        }
        for (Schema altSchema : schema.getTypes()) {
            if (altSchema.getType() == Schema.Type.NULL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike hasNullAlternative this throws for a non-union; it returns the position of the first
     * NULL branch, or -1 when there is none.
     */
    public static int getNullAlternativeIndex(Schema schema) {
        if (schema.getType() != Schema.Type.UNION) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.notUnion", schema));
        }
        List<Schema> types = schema.getTypes();
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).getType() == Schema.Type.NULL) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null for anything not optional, including plain non-union schemas; for
     * ["null","string"] it returns the string branch.
     */
    public static Schema getOptionalSchema(Schema schema) {
        if (isOptional(schema)) {
            for (Schema altSchema : schema.getTypes()) {
                if (altSchema.getType() != Schema.Type.NULL) {
                    return altSchema;
                }
            }
        }
        return null;
    }

    public static boolean isUnion(Schema schema) {
        return schema.getType() == Schema.Type.UNION;
    }

    /**
     * Every union that is not of the two-branch nullable form is a choice, e.g. ["int","string"]
     * or ["null","int","string"].
     */
    public static boolean isChoice(Schema schema) {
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

    /**
     * Calling equals on the argument keeps a missing prop (null) from throwing; logicalType itself
     * must be non-null.
     */
    public static boolean isLogicalType(Schema schema, String logicalType) {
        return logicalType.equals(schema.getProp(LOGICAL_TYPE_PROP));
    }

    /**
     * Containers report their own schema and maps get a schema built from their values. Other
     * non-null values are mapped by Java class to an ExprValueType and then to a primitive
     * MqlSchema, which is built into Avro. Null values, unknown classes and non-primitive
     * MqlSchemas all yield NULL_SCHEMA, so only the map path can return null.
     */
    public static Schema getSchema(Object value) {
        if (value instanceof GenericContainer) {
            return ((GenericContainer) value).getSchema();
        } else if (value instanceof Map) {
            return buildAvroMapSchema((Map<String, Object>) value);
        } else {
            if (value != null) {
                ExprValueType exprValueType = ExprValueType.getType(value.getClass());
                if (exprValueType != null) {
                    MqlSchema mqlSchema = MqlSchemaUtils.get(exprValueType);
                    if (mqlSchema instanceof PrimitiveMqlSchema) {
                        PrimitiveMqlSchema primitiveMqlSchema = (PrimitiveMqlSchema) mqlSchema;
                        // For a BigDecimal the scale comes from the value itself, e.g. new
                        // BigDecimal("12.345") gives scale 3, and it is set on the result of
                        // copy() rather than on the schema returned by MqlSchemaUtils.get.
                        if (primitiveMqlSchema.isDecimal() && value instanceof BigDecimal) {
                            primitiveMqlSchema = (PrimitiveMqlSchema) primitiveMqlSchema.copy();
                            primitiveMqlSchema.setScale(((BigDecimal) value).scale());
                        }
                        AvroSchemaBuilder builder = new AvroSchemaBuilder();
                        return builder.primitive(primitiveMqlSchema);
                    }
                }
            }
        }
        return NULL_SCHEMA;
    }

    // Builds a new map Schema whose value schema is a superset of all map values schema
    private static Schema buildAvroMapSchema(Map<String, Object> avroMap) {
        // Equal value schemas collapse in the set, so a map whose values all share one schema gets
        // that schema as its value type; null values add NULL_SCHEMA as a branch.
        Schema valueSchema = null;
        Set<Schema> valueSchemaSet = new HashSet<>();
        for (Object value : avroMap.values()) {
            Schema valSchema = getSchema(value);
            // A value yields null only when it is itself a map with no entries, and such values
            // add no branch.
            if (valSchema != null) {
                addValueSchema(valueSchemaSet, valSchema);
            }
        }
        if (!valueSchemaSet.isEmpty()) {
            // With several distinct schemas a union is built in HashSet iteration order, so branch
            // order is not tied to map order.
            if (valueSchemaSet.size() > 1) {
                SchemaBuilder.UnionAccumulator<Schema> unionAcc = null;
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
        // Reached only when no value contributed a schema, e.g. for an empty map, so callers of
        // getSchema can get null here.
        return null;
    }

    // A union may hold only one map branch, so map schemas are merged into a single map schema
    private static void addValueSchema(Set<Schema> schemas, Schema schema) {
        // Keeps at most one MAP entry in the set: an incoming map is merged with the existing one
        // instead of being added beside it.
        if (schema.getType() == Schema.Type.MAP) {
            for (Schema existing : schemas) {
                if (existing.getType() == Schema.Type.MAP) {
                    schemas.remove(existing);
                    schema = mergeMapSchemas(existing, schema);
                    // Leaving the loop right after remove is needed, because going on iterating
                    // the HashSet after changing it would throw ConcurrentModificationException.
                    break;
                }
            }
        }
        schemas.add(schema);
    }

    /**
     * Both maps' value types are flattened into branches and fed back through addValueSchema, so
     * nested maps merge recursively. For example, map<int> and map<["string","null"]> become one
     * map whose values are a union of int, string and null.
     */
    private static Schema mergeMapSchemas(Schema first, Schema second) {
        Set<Schema> values = new HashSet<>();
        for (Schema map : new Schema[] { first, second }) {
            Schema valueType = map.getValueType();
            for (Schema branch : isUnion(valueType) ? valueType.getTypes() : Collections.singletonList(valueType)) {
                addValueSchema(values, branch);
            }
        }
        // A single distinct branch is used directly rather than wrapped in a one-branch union.
        Schema valueSchema = values.size() > 1 ? Schema.createUnion(new ArrayList<>(values)) : values.iterator().next();
        return SchemaBuilder.builder().map().values(valueSchema);
    }

    /**
     * The content provider reads the Avro schema according to avroConfig, while MqlSchemaBuilder
     * walks it and builds the MqlSchema for the given kind.
     */
    public static MqlSchema toMqlSchema(MqlInterpreterContext context, Schema schema, MqlSchemaKind kind, AvroConfig avroConfig) {
        AvroSchemaContentProvider avroSchemaContentProvider = new AvroSchemaContentProvider(avroConfig);
        MqlSchemaBuilder<Schema> mqlSchemaBuilder = new MqlSchemaBuilder<>(context, avroSchemaContentProvider, kind);
        return mqlSchemaBuilder.buildMqlSchema(schema);
    }

    /**
     * Same conversion with the default AvroConfig.
     */
    public static MqlSchema toMqlSchema(MqlInterpreterContext context, Schema schema, MqlSchemaKind kind) {
        return toMqlSchema(context, schema, kind, AvroUtils.getDefaultAvroConfig());
    }

    /**
     * Uses the default config and MqlSchemaKind.NONE, which decides whether type wrappers are
     * emitted.
     */
    public static org.apache.avro.Schema toAvroSchema(MqlSchema mqlSchema) {
        return toAvroSchema(mqlSchema, AvroUtils.getDefaultAvroConfig(), MqlSchemaKind.NONE);
    }

    /**
     * The Avro builder gets the DSQL-name prop, only the first of the configured original-name
     * props, and the wrapper setting for this kind; CustomSchemaBuilder drives the walk over
     * mqlSchema.
     */
    public static org.apache.avro.Schema toAvroSchema(MqlSchema mqlSchema, AvroConfig avroConfig, MqlSchemaKind kind) {
        AvroSchemaBuilder avroSchemaBuilder = new AvroSchemaBuilder(avroConfig.getDsqlNameProp(),
                AvroUtils.getFirstOriginalNameProp(avroConfig.getOriginalNameProps()), avroConfig.areTypeWrappersEnabled(kind));
        CustomSchemaBuilder<org.apache.avro.Schema> builder = new CustomSchemaBuilder<>(avroSchemaBuilder);
        return builder.buildSchema(mqlSchema);
    }

    public static boolean hasEnumSymbolTypeProp(Schema schema) {
        return hasCustomProp(schema, DEFAULT_ENUM_SYMBOL_TYPE);
    }

    /**
     * A prop that is present but set to null cannot be told apart from one that is absent.
     */
    public static boolean hasCustomProp(Schema schema, String prop) {
        return schema.getProp(prop) != null;
    }

    public static String getCustomProp(Schema schema, String prop) {
        return schema.getProp(prop);
    }

    /**
     * Matching ignores case and accepts aliases, so "Integer" and "INT" both give INT and "bool"
     * gives BOOLEAN; any other name throws MqlSchemaException.
     */
    public static Schema.Type getSchemaType(String typeName) {
        switch (typeName.toLowerCase()) {
            case "int":
            case "integer":
                return Schema.Type.INT;
            case "long":
                return Schema.Type.LONG;
            case "bool":
            case "boolean":
                return Schema.Type.BOOLEAN;
            case "float":
                return Schema.Type.FLOAT;
            case "double":
                return Schema.Type.DOUBLE;
            case "string":
                return Schema.Type.STRING;
            default: {
                throw new MqlSchemaException(Messages.getMessage("AvroSchemaUtils.unsupportedDataType", typeName));
            }
        }
    }

    /**
     * Escaped names are unescaped and matched only against original-name props. Unescaped names
     * are tried first as Avro field names, then against the DSQL-name prop. An optional record is
     * unwrapped first, so a ["null", record] schema can be searched; the result is null when
     * nothing matches.
     */
    public static Schema.Field getField(Schema schema, String name, AvroConfig avroConfig) {
        // first check the field's name in the schema
        boolean escaped = DslEscapeUtils.isEscaped(name);
        String fieldName = escaped ? DslEscapeUtils.unescape(name) : name;
        // An escaped name is never looked up by Avro field name, even if its unescaped form would
        // be a valid Avro name.
        boolean validAvroName = escaped ? false : AvroUtils.isValidAvroName(name);
        Schema recordSchema = removeOptional(schema);
        if (escaped) {
            return getFieldWithOriginalName(recordSchema, fieldName, avroConfig.getOriginalNameProps());
        } else {
            return getFieldWithDsqlName(recordSchema, fieldName, validAvroName, avroConfig.getDsqlNameProp());
        }
    }

    /**
     * The direct lookup runs only for valid Avro names; when it is skipped or misses, the first
     * field whose DSQL-name prop equals name is returned.
     */
    public static Schema.Field getFieldWithDsqlName(Schema schema, String name, boolean validAvroName, String dsqlNameProp) {
        Schema.Field field = null;
        if (validAvroName) {
            field = schema.getField(name);
        }
        if (field == null) {
            // use case of avro name <> dql name
            Optional<Schema.Field> optionalField = schema.getFields().stream().filter(
                    f -> AvroUtils.hasDsqlName(f, dsqlNameProp) && AvroUtils.getDsqlName(f, dsqlNameProp).equals(name))
                    .findFirst();
            field = optionalField.isPresent() ? optionalField.get() : null;
        }
        return field;
    }

    /**
     * Fields without any of the original-name props are skipped; the first field whose original
     * name matches wins.
     */
    public static Schema.Field getFieldWithOriginalName(Schema schema, String name, String[] originalNameProps) {
        Optional<Schema.Field> optionalField = schema.getFields().stream().filter(
                f -> AvroUtils.hasOriginalName(f, originalNameProps) && AvroUtils.getOriginalName(f, originalNameProps).equals(name))
                .findFirst();
        return optionalField.isPresent() ? optionalField.get() : null;
    }

    /**
     * Index counterpart of getField with the same escaping and lookup order; it returns -1 rather
     * than null when no field matches.
     */
    public static int getFieldIndex(Schema schema, String name, AvroConfig avroConfig) {
        // first check the field's name in the schema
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

    /**
     * The first loop matches Avro field names directly, and the DSQL-name scan runs only when that
     * loop found nothing or was skipped.
     */
    public static int getFieldIndexWithDsqlName(Schema schema, String name, boolean validAvroName, String dsqlNameProp) {
        int fieldIndex = -1;
        List<Schema.Field> fields = schema.getFields();
        if (validAvroName) {
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).name().equals(name)) {
                    fieldIndex = i;
                    break;
                }
            }
        }
        if (fieldIndex < 0) {
            // use case of avro name <> dql name
            for (int i = 0; i < fields.size(); i++) {
                Schema.Field field = fields.get(i);
                if (AvroUtils.hasDsqlName(field, dsqlNameProp) && AvroUtils.getDsqlName(field, dsqlNameProp).equals(name)) {
                    fieldIndex = i;
                    break;
                }
            }
        }
        return fieldIndex;
    }

    public static int getFieldIndexWithOriginalName(Schema schema, String name, String[] originalNameProps) {
        List<Schema.Field> fields = schema.getFields();
        for (int i = 0; i < fields.size(); i++) {
            Schema.Field field = fields.get(i);
            if (AvroUtils.hasOriginalName(field, originalNameProps) && AvroUtils.getOriginalName(field, originalNameProps).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns 0 when the scale prop is absent; no check is made that the schema is a decimal.
     */
    public static int getLogicalTypeDecimalScale(Schema schema) {
        return getIntegerCustomProp(schema, LOGICAL_TYPE_DECIMAL_SCALE);
    }

    /**
     * A missing prop reads as 0 and a string is parsed, so "2" gives 2; a non-numeric string
     * throws NumberFormatException, and any other non-Integer object fails the int cast.
     */
    private static int getIntegerCustomProp(Schema schema, String propKey) {
        Object o = schema.getObjectProp(propKey);
        if (o == null) {
            return 0;
        }
        // The value may be stored either as a string or as an integer
        return (o instanceof String) ? Integer.parseInt((String) o) : (int) o;
    }

    /**
     * Non-decimal schemas give 0 without reading the scale prop.
     */
    public static int getDecimalScale(Schema schema) {
        if (AvroSchemaUtils.isDecimal(schema)) {
            return getLogicalTypeDecimalScale(schema);
        }
        return 0;
    }
}
