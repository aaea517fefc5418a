/*
 * Answers the MQL schema model's questions about a YamlSchema by delegating to its kind checks and
 * members. Fields are found by a linear search of the record's field list by name; a field's DSQL
 * name is the name itself, and its original name is null unless it differs. A map entry is
 * described by a new record built on each call. A primitive maps back to SchemaType by
 * upper-casing its type name, the reverse of YamlSchemaBuilder.primitive.
 */
package org.talend.maplang.mql.schema.yaml;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.talend.maplang.mql.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.schema.SchemaContentProvider;

/**
 * Adapts YAML schemas to the MQL schema model. A field's YAML name is its DSQL name; a reference
 * is resolved by name by the MQL schema builder (an enclosing record or one built before).
 */
public class YamlSchemaContentProvider implements SchemaContentProvider<YamlSchema> {

    private static final String KEY = "key"; //$NON-NLS-1$
    private static final String VALUE = "value"; //$NON-NLS-1$

    @Override
    public boolean hasName(YamlSchema schema) {
        // An unnamed record or enum, like any other kind, reports no name.
        return (schema.isRecord() || schema.isEnum()) && schema.getName() != null;
    }

    @Override
    public String getName(YamlSchema schema, boolean qualifiedName) {
        // qualifiedName makes no difference: the stored name is returned as is.
        return schema.getName();
    }

    @Override
    public boolean isRecord(YamlSchema schema) {
        return schema.isRecord();
    }

    @Override
    public boolean isArray(YamlSchema schema) {
        return schema.isArray();
    }

    @Override
    public boolean isMap(YamlSchema schema) {
        return schema.isMap();
    }

    @Override
    public boolean isChoice(YamlSchema schema) {
        return schema.isChoice();
    }

    @Override
    public boolean isEnum(YamlSchema schema) {
        return schema.isEnum();
    }

    @Override
    public boolean isPrimitive(YamlSchema schema) {
        return schema.isPrimitive();
    }

    @Override
    public boolean isUnknown(YamlSchema schema) {
        return schema.isUnknown();
    }

    @Override
    public boolean isRefByName(YamlSchema schema) {
        return schema.isRef();
    }

    @Override
    public String getRefName(YamlSchema schema) {
        // For a reference the type is the referenced name: type "Address" gives ref name
        // "Address".
        return schema.getType();
    }

    @Override
    public List<String> getFieldNames(YamlSchema schema) {
        // Meant for records only: other kinds keep a null field list. Names come in field-list
        // order.
        return schema.getFields().stream().map(YamlSchema.Field::getName).collect(Collectors.toList());
    }

    @Override
    public YamlSchema getFieldSchema(YamlSchema schema, String fieldName) {
        // An unknown field name yields null rather than an error.
        YamlSchema.Field field = schema.getField(fieldName);
        return field != null ? field.getSchema() : null;
    }

    /**
     * The position of the field of that name, or -1.
     */
    @Override
    public int getFieldIndex(YamlSchema schema, String fieldName) {
        // The name list is rebuilt on each call; with fields [id, name], "name" gives 1 and "x"
        // gives -1.
        return getFieldNames(schema).indexOf(fieldName);
    }

    @Override
    public String getDsqlFieldName(YamlSchema schema, String fieldName) {
        return fieldName;
    }

    @Override
    public String getOriginalFieldName(YamlSchema schema, String fieldName) {
        YamlSchema.Field field = schema.getField(fieldName);
        // Null both when no such field exists and when the original name equals the name.
        return field != null ? field.getOriginalName() : null;
    }

    @Override
    public boolean isOptionalField(YamlSchema schema, String fieldName) {
        YamlSchema.Field field = schema.getField(fieldName);
        // A field that does not exist counts as not optional.
        return field != null && field.isOptional();
    }

    /**
     * YAML schemas have no wrapper to remove.
     */
    @Override
    public YamlSchema clean(YamlSchema schema) {
        return schema;
    }

    @Override
    public YamlSchema getElementType(YamlSchema schema) {
        return schema.getItems();
    }

    @Override
    public YamlSchema getValueType(YamlSchema schema) {
        return schema.getValues();
    }

    /**
     * A record of a string "key" and the map's values as "value".
     */
    @Override
    public YamlSchema getMapEntrySchema(YamlSchema schema) {
        // For a map of long values this gives an unnamed record {key: string, value: long};
        // neither field is optional.
        YamlSchema entry = new YamlSchema(YamlSchema.RECORD);
        entry.addField(new YamlSchema.Field(KEY, null, false, new YamlSchema(YamlSchema.STRING)));
        entry.addField(new YamlSchema.Field(VALUE, null, false, schema.getValues()));
        return entry;
    }

    @Override
    public int getNbrOfAlternatives(YamlSchema schema) {
        // Meant for choices only: other kinds keep a null types list.
        return schema.getTypes().size();
    }

    @Override
    public YamlSchema getAlternativeSchema(YamlSchema schema, int index) {
        // The index counts from 0 in the order alternatives were added; an index out of range
        // makes List.get throw.
        return schema.getTypes().get(index);
    }

    @Override
    public YamlSchema getSymbolType(YamlSchema schema) {
        return schema.getSymbolType();
    }

    @Override
    public List<String> getSymbols(YamlSchema schema) {
        // A read-only view: callers cannot change the symbols, but later additions to the schema's
        // list still show through.
        return Collections.unmodifiableList(schema.getSymbols());
    }

    @Override
    public SchemaType getPrimitiveType(YamlSchema schema) {
        // For example "datetime" gives DATETIME; a type that names no SchemaType constant makes
        // valueOf throw IllegalArgumentException, so call this only for primitives.
        return SchemaType.valueOf(schema.getType().toUpperCase(Locale.ROOT));
    }

    @Override
    public boolean hasDecimalScale(YamlSchema schema) {
        return schema.getScale() != null;
    }

    @Override
    public int getDecimalScale(YamlSchema schema) {
        // Unboxing a null scale throws NullPointerException, so call this only when
        // hasDecimalScale is true.
        return schema.getScale();
    }
}
