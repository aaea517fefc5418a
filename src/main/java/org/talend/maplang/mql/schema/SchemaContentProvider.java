/*
 * Adapts a foreign schema model S so that MqlSchemaBuilder can walk it. A node is first classified
 * by the is* tests and then read through the accessors for its kind: fields for records, element
 * type for arrays, value and entry schema for maps, alternatives for choices, and symbols for
 * enums. The default methods make unknown nodes and references opt-in.
 */
package org.talend.maplang.mql.schema;

import java.util.List;

import org.talend.maplang.mql.schema.MqlSchema.SchemaType;

public interface SchemaContentProvider<S> {
	boolean hasName(S schema);

	/**
	 * Passes true for qualifiedName, so the name is qualified unless the caller asks for the short
	 * form.
	 */
	default String getName(S schema) {
		return getName(schema, true);
	}

	String getName(S schema, boolean qualifiedName);

	boolean isRecord(S schema);

	boolean isArray(S schema);

	boolean isMap(S schema);

	boolean isChoice(S schema);

	boolean isEnum(S schema);

	boolean isPrimitive(S schema);

	default boolean isUnknown(S schema) {
		return false;
	}

	default boolean isRefById(S schema) {
		return false;
	}

	default String getRefId(S schema) {
		return null;
	}

	default boolean isRefByName(S schema) {
		return false;
	}

	default String getRefName(S schema) {
		return null;
	}

	default S getReferencedSchema(S schema, String name) {
		return null;
	}

	List<String> getFieldNames(S schema);

	S getFieldSchema(S schema, String fieldName);

	int getFieldIndex(S schema, String fieldName);

	String getDsqlFieldName(S schema, String fieldName);

	String getOriginalFieldName(S schema, String fieldName);

	boolean isOptionalField(S schema, String fieldName);

	S clean(S schema);

	S getElementType(S schema);

	S getValueType(S schema);

	S getMapEntrySchema(S schema);

	int getNbrOfAlternatives(S schema);

	S getAlternativeSchema(S schema, int index);

	S getSymbolType(S schema);

	List<String> getSymbols(S schema);

	SchemaType getPrimitiveType(S schema);

	/**
	 * Defaults to true, so the builder calls getDecimalScale for every decimal unless an
	 * implementation overrides this.
	 */
	default boolean hasDecimalScale(S schema) {
		return true;
	}

	int getDecimalScale(S schema);

}
