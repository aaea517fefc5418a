/*
 * Builds schemas of a generic target type S. Record, array, map, choice and enum schemas are made
 * through fluent sub-builders whose setters return the builder itself and end with build(); parts
 * may be given as built S values or as schema ids. Primitives come straight from a
 * PrimitiveMqlSchema.
 */
package org.talend.maplang.mql.schema;

import org.talend.maplang.mql.schema.impl.PrimitiveMqlSchema;

public interface SchemaBuilder<S> {
	S getSchema(String id);
	
	S getRecord(String id);
	RecordSchemaBuilder<S> record(String id);
	
	ArraySchemaBuilder<S> array();
	
	MapSchemaBuilder<S> map();
	
	ChoiceSchemaBuilder<S> choice();
	
	S getEnum(String id);
	EnumSchemaBuilder<S> enumeration(String id);
	
	S primitive(PrimitiveMqlSchema primitiveSchema);
	
	/**
	 * Has no fallback: unless an implementation overrides it, asking for an unknown schema always
	 * throws MqlUnknownSchemaException.
	 */
	default S unknown() {
		throw new MqlUnknownSchemaException();
	}
	
	public interface RecordSchemaBuilder<S> {
		RecordSchemaBuilder<S> field(int index, String name, String originalName, S fieldSchema, boolean optional);
		RecordSchemaBuilder<S> field(int index, String name, String originalName, String fieldSchemaId, boolean optional);
		
		S build();
	}

	public interface ArraySchemaBuilder<S> {
		ArraySchemaBuilder<S> items(S itemsSchema);
		ArraySchemaBuilder<S> items(String itemsSchemaId);
		
		S build();
	}
	
	public interface MapSchemaBuilder<S> {
		MapSchemaBuilder<S> values(S valuesSchema);
		MapSchemaBuilder<S> values(String valuesSchemaId);
		
		S build();
	}
	
	public interface ChoiceSchemaBuilder<S> {
		ChoiceSchemaBuilder<S> addType(S typeSchema);
		ChoiceSchemaBuilder<S> addType(String typeSchemaId);
		
		S build();
	}
	
	public interface EnumSchemaBuilder<S> {
		EnumSchemaBuilder<S> symbolType(S symbolSchema);
		EnumSchemaBuilder<S> symbol(String symbol);
		
		S build();
	}
}
