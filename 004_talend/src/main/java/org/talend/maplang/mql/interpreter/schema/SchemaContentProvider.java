package org.talend.maplang.mql.interpreter.schema;

import java.util.List;

/**
 * This adapter allows to access to the content of a schema, without exposing
 * it to the interpreter
 */
public interface SchemaContentProvider<S> {

    /**
     * Indicates if the schema is a record
     * @param schema
     * @return
     */
    boolean isRecord(S schema);

    /**
     * Get the name of a record type without its path
     * @param schema the schema of a record
     * @return the name of the record
     */
    default String getRecordName(S schema) {
        // This passes fullName as true, so the one-argument form returns the name with its path,
        // exactly like getRecordName(schema, true). Implementations only supply the two-argument
        // method, and callers that want the bare name must call it with false.
        return getRecordName(schema, true);
    }

    /**
     * Get the name of a record type, with or without its path
     * @param schema the schema of a record
     * @param fullName Indicates if the full name must be provided (with its path)
     * @return the name of the record
     */
    String getRecordName(S schema, boolean fullName);

    /**
     * Indicates if the schema is an array
     * @param schema
     * @return true if it is an array
     */
    boolean isArray(S schema);

    /**
     * Indicates if the schema is a map
     * @param schema
     * @return true if it is a map
     */
    boolean isMap(S schema);

    /**
     * Indicates if the schema is a choice of types
     * @param schema
     * @return
     */
    boolean isChoice(S schema);

    /**
     * Indicates if the schema is an enumeration of symbols
     * @param schema
     * @return
     */
    boolean isEnum(S schema);

    /**
     * Get the name of a enum type
     * @param schema the schema of a enumeration
     * @return the name of the enumeration
     */
    String getEnumName(S schema);

    /**
     * Indicates if the schema is a primitive type
     * @param schema
     * @return true if it is a primitive type
     */
    boolean isPrimitive(S schema);

    /**
     * Get the list of fields names of a record schema
     * @param schema
     * @return the list of fields
     */
    List<String> getFieldNames(S schema);

    /**
     * Get the schema of a record's field
     * @param schema
     * @param fieldName the name of the field
     * @return the field's schema or null if the field does not exist
     */
    S getFieldSchema(S schema, String fieldName);

    /**
     * Get the index of a record's field
     * @param schema
     * @param fieldName the name of the field
     * @return the index of the field
     */
    int getFieldIndex(S schema, String fieldName);

    /**
     * Get the DSQL name of a record's field
     * @param schema
     * @param fieldName the name of the field
     * @return the DSQL name of the field
     */
    String getDsqlFieldName(S schema, String fieldName);

    /**
     * Get the original name of a record's field
     * @param schema
     * @param fieldName the name of the field
     * @return the original name of the field
     */
    String getOriginalFieldName(S schema, String fieldName);

    /**
     * Is the field optional in the record
     * @param schema the schema
     * @param fieldName the name of the field
     * @return true if the field is optional
     */
    boolean isOptionalField(S schema, String fieldName);

    /**
     * Remove the optional trait of a schema
     * (clean may return the same instance of schema, not a clone)
     * @param schema
     * @param option MqlSchemaKind that has to be removed
     * @return
     */
    S clean(S schema, MqlSchemaKind option);

    /**
     * If the schema is an array, get the type of its items
     * @param schema
     * @return the schema of array's items
     */
    S getElementType(S schema);

    /**
     * If the schema is a map, get the type of its values
     * @param schema
     * @return the schema of map's values
     */
    S getValueType(S schema);

    /**
     * If the schema is a map, get its entry type
     * @param schema
     * @return the schema of an entry
     */
    S getMapEntrySchema(S schema);

    /**
     * If the schema is a choice, get the number of subtypes it supports
     * @param schema
     * @return the number of types
     */
    int getNbrOfAlternatives(S schema);

    /**
     * If the schema is a choice, get the subtype of a given index
     * @param schema
     * @param index of a choice type
     * @return the schema of a choice
     */
    S getAlternativeSchema(S schema, int index);

    /**
     * If the schema is an enumeration, get the type of its symbols
     * @param schema
     * @return
     */
    S getSymbolType(S schema);

    /**
     * If the schema is an enumeration, get the list of its symbols
     * @param schema
     * @return
     */
    List<String> getSymbols(S schema);

    /**
     * If it is a primitive type, get its data type
     * @param schema
     * @return
     */
    MqlSchema.SchemaType getPrimitiveType(S schema);

    /**
     * Get the scale of a DECIMAL type
     * @param schema
     * @return
     */
    int getDecimalScale(S schema);
}
