/*
 * Reads the structure of a schema of type S without the caller knowing its class: first kind
 * tests, then per-kind accessors for record fields, array elements, map values, choice
 * alternatives, enum symbols and primitive types. Fields are addressed by DSL name, and
 * getDsqlFieldName and getOriginalFieldName convert between DSL and original names.
 */
package org.talend.maplang.mql.interpreter.schema;

import java.util.List;

public interface SchemaContentProvider<S> {

    boolean isRecord(S schema);

    /**
     * Asks for the full name by delegating with fullName set to true.
     */
    default String getRecordName(S schema) {
        return getRecordName(schema, true);
    }

    String getRecordName(S schema, boolean fullName);

    boolean isArray(S schema);

    boolean isMap(S schema);

    boolean isChoice(S schema);

    boolean isEnum(S schema);

    String getEnumName(S schema);

    boolean isPrimitive(S schema);

    List<String> getFieldNames(S schema);

    S getFieldSchema(S schema, String fieldDslName);

    int getFieldIndex(S schema, String fieldDslName);

    String getDsqlFieldName(S schema, String fieldOriginName);

    String getOriginalFieldName(S schema, String fieldDslName);

    boolean isOptionalField(S schema, String fieldName);

    S clean(S schema, MqlSchemaKind schemaKind);

    S getElementType(S schema);

    S getValueType(S schema);

    S getMapEntrySchema(S schema);

    /**
     * Pairs with getAlternativeSchema, which reads one alternative by index.
     */
    int getNbrOfAlternatives(S schema);

    S getAlternativeSchema(S schema, int index);

    S getSymbolType(S schema);

    List<String> getSymbols(S schema);

    MqlSchema.SchemaType getPrimitiveType(S schema);

    /**
     * Defaults to true, so getDecimalScale is treated as answerable unless an implementation
     * overrides this.
     */
    default boolean hasDecimalScale(S schema) {
        return true;
    }

    int getDecimalScale(S schema);

}
