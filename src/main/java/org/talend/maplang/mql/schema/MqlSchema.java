/*
 * Describes a schema as a SchemaType tag plus accessors for each kind's parts: item and value
 * schemas, fields, choice types, enum symbols and a referenced id. The default predicates rely
 * only on getSchemaType(), so implementations get them by reporting their type. A schema may also
 * expose an id, a name, a full SchemaPath and a wrapped schema object fetched by class.
 */
package org.talend.maplang.mql.schema;

import java.util.List;

public interface MqlSchema {
	enum SchemaType {
		RECORD, ARRAY, CHOICE, ENUM,

		STRING, BOOLEAN, INTEGER, LONG, FLOAT, DOUBLE, DECIMAL, BYTES, DATE, TIME, DATETIME, NULL,

		REF,

		UNKNOWN;

		public boolean isArray() {
			return this == ARRAY;
		}

		public boolean isRecord() {
			return this == RECORD;
		}

		public boolean isChoice() {
			return this == CHOICE;
		}

		public boolean isEnum() {
			return this == ENUM;
		}

		/**
		 * ENUM does not count as complex; only ARRAY, RECORD and CHOICE return true.
		 */
		public boolean isComplex() {
			return isArray() || isRecord() || isChoice();
		}

		public boolean isString() {
			return this == STRING;
		}

		public boolean isDecimal() {
			return this == DECIMAL;
		}

		public boolean isDouble() {
			return this == DOUBLE;
		}

		public boolean isFloat() {
			return this == FLOAT;
		}

		public boolean isInteger() {
			return this == INTEGER;
		}

		public boolean isLong() {
			return this == LONG;
		}

		public boolean isNull() {
			return this == NULL;
		}

		public boolean isDate() {
			return this == DATE;
		}

		public boolean isTime() {
			return this == TIME;
		}

		public boolean isDateTime() {
			return this == DATETIME;
		}

		/**
		 * Covers every constant from STRING through NULL, including BOOLEAN and BYTES, which lack
		 * their own predicates; RECORD, ARRAY, CHOICE, ENUM, REF and UNKNOWN return false.
		 */
		public boolean isPrimitive() {
			return this == BOOLEAN || this == BYTES || this == DATE || this == DATETIME || this == DECIMAL
					|| this == DOUBLE || this == FLOAT || this == INTEGER || this == LONG || this == NULL
					|| this == STRING || this == TIME;
		}

		public boolean isRef() {
			return this == REF;
		}

		/**
		 * Exactly five types count as numeric: DECIMAL, DOUBLE, FLOAT, INTEGER and LONG.
		 */
		public boolean isNumeric() {
			return isDecimal() || isDouble() || isFloat() || isInteger() || isLong();
		}

		public boolean isUnknown() {
			return this == UNKNOWN;
		}
	}

	/**
	 * Unlike the defaults below, this compares the type directly, so a null schema type yields
	 * false here instead of a NullPointerException.
	 */
	default boolean isUnknown() {
        return getSchemaType() == SchemaType.UNKNOWN;
    }

	default boolean isNumeric() {
		return getSchemaType().isNumeric();
	}

	default boolean isNull() {
		return getSchemaType().isNull();
	}
	
	default boolean isRef() {
		return getSchemaType().isRef();
	}

	boolean hasId();

	String getId();

	boolean hasName();

	String getName();

	SchemaType getSchemaType();

	MqlSchema getItemSchema();

	MqlSchema getValueSchema();

	List<MqlSchemaField> getFields();

	MqlSchemaField getField(String name);

	List<MqlSchema> getChoiceTypes();

	MqlSchema getSymbolSchema();

	List<String> getSymbols();

	String getRefId();

	boolean hasSchema();

	<T> T getSchema(Class<T> schemaClass);

	boolean hasFullPath();

	SchemaPath getFullPath();

	MqlSchema copy();
	
	String toString(boolean printFullPath, boolean anonymiseId);
}
