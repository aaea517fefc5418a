/*
 * Holds one node being built: a schema, a field, or a choice alternative. The is* and get* pairs
 * expose the wrapped schema by its kind. updateSchema writes a child schema into the node's slot
 * and merges it with any schema already stored there. A field stores the child in itself, an
 * alternative in itself, and an array in its item schema, while any other holder drops the write.
 */
package org.talend.maplang.mql.schema.impl;

import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.schema.MqlSchemaField;

public class InternalMqlSchema {
	private MqlSchema schema;
	private MqlSchemaField field;
	private MqlSchemaAlternative alternative;

	public InternalMqlSchema(MqlSchema schema) {
		this(schema, null);
	}

	public InternalMqlSchema(MqlSchemaField field) {
		this(null, field);
	}

	/**
	 * Both schema and field may be set at once, and then isField is checked before isArray in the
	 * slot methods.
	 */
	public InternalMqlSchema(MqlSchema schema, MqlSchemaField field) {
		this.schema = schema;
		this.field = field;
	}

	public InternalMqlSchema(MqlSchemaAlternative alternative) {
		this.alternative = alternative;
	}

	public boolean isField() {
		return field != null;
	}

	public boolean isRecord() {
		return schema != null && schema.getSchemaType() == SchemaType.RECORD;
	}

	public boolean isAlternative() {
		return alternative != null;
	}

	/**
	 * This is an unchecked cast, so call it only after isRecord returns true; any other schema
	 * kind throws ClassCastException, and a null schema returns null.
	 */
	public RecordMqlSchema getRecord() {
		return (RecordMqlSchema) schema;
	}

	public boolean isArray() {
		return schema != null && schema.getSchemaType() == SchemaType.ARRAY;
	}

	public ArrayMqlSchema getArray() {
		return (ArrayMqlSchema) schema;
	}

	public boolean isEnum() {
		return schema != null && schema.getSchemaType() == SchemaType.ENUM;
	}

	public EnumMqlSchema getEnum() {
		return (EnumMqlSchema) schema;
	}
	
	public boolean isPrimitive() {
		return schema != null && schema.getSchemaType().isPrimitive();
	}

	public PrimitiveMqlSchema getPrimitive() {
		return (PrimitiveMqlSchema) schema;
	}
	
	public boolean isUnknown() {
		return schema != null && schema.getSchemaType().isUnknown();
	}

	public UnknownMqlSchema getUnknown() {
		return (UnknownMqlSchema) schema;
	}
	
	public MqlSchema getSchema() {
		return schema;
	}

	public MqlSchemaField getField() {
		return field;
	}

	public MqlSchemaAlternative getAlternative() {
		return alternative;
	}

	public boolean isChoice() {
		return schema != null && schema.getSchemaType() == SchemaType.CHOICE;
	}

	public ChoiceMqlSchema getChoice() {
		return (ChoiceMqlSchema) schema;
	}

	/**
	 * Returns true only when a schema already in the slot was merged with the new one. A null
	 * argument keeps the existing schema. A holder with no slot, such as a plain record, gets
	 * nothing written, because internalSetSchema has no branch for it.
	 */
	public boolean updateSchema(MqlSchema schema, MqlSchemaMergeStrategy mergeStrategy) {
		boolean merged = false;
		MqlSchema newSchema = schema;
		if (hasLastSchema()) {
			MqlSchema lastSchema = getLastSchema();
			if (newSchema == null) {
				newSchema = lastSchema;
			} else if (lastSchema != null) {
				// The new schema goes to the strategy as the first argument and the existing one
				// as the second.
				newSchema = mergeStrategy.merge(newSchema, lastSchema, true);
				merged = true;
			}
		}
		if (newSchema != null) {
			internalSetSchema(newSchema);
		}
		return merged;
	}
	
	/**
	 * The three slot methods test field, alternative and array in the same order, so all of them
	 * act on the same slot.
	 */
	protected boolean hasLastSchema() {
		if (isField()) {
			return getField().hasSchema();
		} else if (isAlternative()) {
			return getAlternative().hasSchema();
		} else if (isArray()) {
			return getArray().hasItemSchema();
		}
		return false;
	}
	
	protected MqlSchema getLastSchema() {
		if (isField()) {
			return getField().getSchema();
		} else if (isAlternative()) {
			return getAlternative().getSchema();
		} else if (isArray()) {
			return getArray().getItemSchema();
		}
		return null;
	}
	
	protected void internalSetSchema(MqlSchema schema) {
		if (isField()) {
			getField().setSchema(schema);
		} else if (isAlternative()) {
			getAlternative().setSchema(schema);
		} else if (isArray()) {
			getArray().setItemSchema(schema);
		}
	}

}
