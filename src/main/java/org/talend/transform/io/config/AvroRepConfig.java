package org.talend.transform.io.config;

@org.apache.avro.specific.AvroGenerated
public class AvroRepConfig extends org.apache.avro.specific.SpecificRecordBase
		implements org.apache.avro.specific.SpecificRecord {
	/**
	 * Field order here (name, avroNamespace, serializedWithoutSchema, numberOfBytesToSkip) fixes
	 * indexes 0 to 3 used by get, put, fields() and fieldSetFlags(). Every field is a union with
	 * null, so null is always accepted. Defaults are "Avro", null, false and 0.
	 */
	public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser()
			.parse("{\"type\":\"record\",\"name\":\"AvroRepConfig\",\"namespace\":\"org.talend.transform.io.config\",\"fields\":[{\"name\":\"name\",\"type\":[{\"type\":\"string\",\"avro.java.string\":\"String\"},\"null\"],\"default\":\"Avro\"},{\"name\":\"avroNamespace\",\"type\":[\"null\",{\"type\":\"string\",\"avro.java.string\":\"String\"}],\"default\":null},{\"name\":\"serializedWithoutSchema\",\"type\":[\"boolean\",\"null\"],\"default\":false},{\"name\":\"numberOfBytesToSkip\",\"type\":[\"int\",\"null\"],\"default\":0}]}");

	public static org.apache.avro.Schema getClassSchema() {
		return SCHEMA$;
	}

	/**
	 * These public fields are what get and put read and write; setting them directly skips
	 * validation.
	 */
	@Deprecated
	public java.lang.String name;
	@Deprecated
	public java.lang.String avroNamespace;
	@Deprecated
	public java.lang.Boolean serializedWithoutSchema;
	@Deprecated
	public java.lang.Integer numberOfBytesToSkip;

	/**
	 * Default constructor. Note that this does not initialize fields to their
	 * default values from the schema. If that is desired then one should use
	 * <code>newBuilder()</code>.
	 */
	public AvroRepConfig() {
	}

	/**
	 * All-args constructor.
	 */
	public AvroRepConfig(java.lang.String name,
			java.lang.String avroNamespace,
			java.lang.Boolean serializedWithoutSchema,
			java.lang.Integer numberOfBytesToSkip) {
		this.name = name;
		this.avroNamespace = avroNamespace;
		this.serializedWithoutSchema = serializedWithoutSchema;
		this.numberOfBytesToSkip = numberOfBytesToSkip;
	}

	public org.apache.avro.Schema getSchema() {
		return SCHEMA$;
	}

	// Used by DatumWriter. Applications should not call.
	public java.lang.Object get(int field$) {
		// Case numbers must follow the schema field order; reordering the schema without updating
		// these cases would swap values.
		switch (field$) {
		case 0:
			return name;
		case 1:
			return avroNamespace;
		case 2:
			return serializedWithoutSchema;
		case 3:
			return numberOfBytesToSkip;
		default:
			// Any index outside 0 to 3 fails here rather than returning null.
			throw new org.apache.avro.AvroRuntimeException("Bad index");
		}
	}

	// Used by DatumReader. Applications should not call.
	@SuppressWarnings(value = "unchecked")
	public void put(int field$, java.lang.Object value$) {
		switch (field$) {
		case 0:
			// An unchecked cast, so a value of the wrong type fails with ClassCastException.
			name = (java.lang.String) (value$);
			break;
		case 1:
			avroNamespace = (java.lang.String) (value$);
			break;
		case 2:
			serializedWithoutSchema = (java.lang.Boolean) (value$);
			break;
		case 3:
			numberOfBytesToSkip = (java.lang.Integer) (value$);
			break;
		default:
			throw new org.apache.avro.AvroRuntimeException("Bad index");
		}
	}

	/**
	 * Gets the value of the 'name' field.
	 */
	public java.lang.String getName() {
		return name;
	}

	/**
	 * Sets the value of the 'name' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setName(java.lang.String value) {
		this. name = value;
	}

	/**
	 * Gets the value of the 'avroNamespace' field.
	 */
	public java.lang.String getAvroNamespace() {
		return avroNamespace;
	}

	/**
	 * Sets the value of the 'avroNamespace' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setAvroNamespace(java.lang.String value) {
		this. avroNamespace = value;
	}

	/**
	 * Gets the value of the 'serializedWithoutSchema' field.
	 */
	public java.lang.Boolean getSerializedWithoutSchema() {
		return serializedWithoutSchema;
	}

	/**
	 * Sets the value of the 'serializedWithoutSchema' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setSerializedWithoutSchema(java.lang.Boolean value) {
		this. serializedWithoutSchema = value;
	}

	/**
	 * Gets the value of the 'numberOfBytesToSkip' field.
	 */
	public java.lang.Integer getNumberOfBytesToSkip() {
		return numberOfBytesToSkip;
	}

	/**
	 * Sets the value of the 'numberOfBytesToSkip' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setNumberOfBytesToSkip(java.lang.Integer value) {
		this. numberOfBytesToSkip = value;
	}

	/**
	 * Creates a new AvroRepConfig RecordBuilder.
	 * 
	 * @return A new AvroRepConfig RecordBuilder
	 */
	public static org.talend.transform.io.config.AvroRepConfig.Builder newBuilder() {
		return new org.talend.transform.io.config.AvroRepConfig.Builder();
	}

	/**
	 * Creates a new AvroRepConfig RecordBuilder by copying an existing Builder.
	 * 
	 * @param other
	 *            The existing builder to copy.
	 * @return A new AvroRepConfig RecordBuilder
	 */
	public static org.talend.transform.io.config.AvroRepConfig.Builder newBuilder(
			org.talend.transform.io.config.AvroRepConfig.Builder other) {
		return new org.talend.transform.io.config.AvroRepConfig.Builder(other);
	}

	/**
	 * Creates a new AvroRepConfig RecordBuilder by copying an existing
	 * AvroRepConfig instance.
	 * 
	 * @param other
	 *            The existing instance to copy.
	 * @return A new AvroRepConfig RecordBuilder
	 */
	public static org.talend.transform.io.config.AvroRepConfig.Builder newBuilder(
			org.talend.transform.io.config.AvroRepConfig other) {
		return new org.talend.transform.io.config.AvroRepConfig.Builder(other);
	}

	/**
	 * RecordBuilder for AvroRepConfig instances.
	 */
	public static class Builder extends
			org.apache.avro.specific.SpecificRecordBuilderBase<AvroRepConfig>
			implements org.apache.avro.data.RecordBuilder<AvroRepConfig> {

		private java.lang.String name;
		private java.lang.String avroNamespace;
		private java.lang.Boolean serializedWithoutSchema;
		private java.lang.Integer numberOfBytesToSkip;

		/** Creates a new Builder */
		private Builder() {
			super(org.talend.transform.io.config.AvroRepConfig.SCHEMA$);
		}

		/**
		 * Creates a Builder by copying an existing Builder.
		 * 
		 * @param other
		 *            The existing Builder to copy.
		 */
		private Builder(
				org.talend.transform.io.config.AvroRepConfig.Builder other) {
			super(other);
			// Every field's union admits null, so this check always passes. Each field is
			// therefore copied and marked set, even one left unset in the source builder, and
			// build() keeps that null instead of the schema default.
			if (isValidValue(fields()[0], other.name)) {
				this.name = data().deepCopy(fields()[0].schema(), other.name);
				fieldSetFlags()[0] = true;
			}
			if (isValidValue(fields()[1], other.avroNamespace)) {
				this.avroNamespace = data().deepCopy(fields()[1].schema(),
						other.avroNamespace);
				fieldSetFlags()[1] = true;
			}
			if (isValidValue(fields()[2], other.serializedWithoutSchema)) {
				this.serializedWithoutSchema = data().deepCopy(
						fields()[2].schema(), other.serializedWithoutSchema);
				fieldSetFlags()[2] = true;
			}
			if (isValidValue(fields()[3], other.numberOfBytesToSkip)) {
				this.numberOfBytesToSkip = data().deepCopy(fields()[3].schema(),
						other.numberOfBytesToSkip);
				fieldSetFlags()[3] = true;
			}
		}

		/**
		 * Creates a Builder by copying an existing AvroRepConfig instance
		 * 
		 * @param other
		 *            The existing instance to copy.
		 */
		private Builder(org.talend.transform.io.config.AvroRepConfig other) {
			super(org.talend.transform.io.config.AvroRepConfig.SCHEMA$);
			// A record made with the no-arg constructor has all fields null. Copying it marks them
			// all as set to null, so build() returns nulls, not the defaults.
			if (isValidValue(fields()[0], other.name)) {
				this.name = data().deepCopy(fields()[0].schema(), other.name);
				fieldSetFlags()[0] = true;
			}
			if (isValidValue(fields()[1], other.avroNamespace)) {
				this.avroNamespace = data().deepCopy(fields()[1].schema(),
						other.avroNamespace);
				fieldSetFlags()[1] = true;
			}
			if (isValidValue(fields()[2], other.serializedWithoutSchema)) {
				this.serializedWithoutSchema = data().deepCopy(
						fields()[2].schema(), other.serializedWithoutSchema);
				fieldSetFlags()[2] = true;
			}
			if (isValidValue(fields()[3], other.numberOfBytesToSkip)) {
				this.numberOfBytesToSkip = data().deepCopy(fields()[3].schema(),
						other.numberOfBytesToSkip);
				fieldSetFlags()[3] = true;
			}
		}

		/**
		 * Gets the value of the 'name' field.
		 * 
		 * @return The value.
		 */
		public java.lang.String getName() {
			return name;
		}

		/**
		 * Sets the value of the 'name' field.
		 * 
		 * @param value
		 *            The value of 'name'.
		 * @return This builder.
		 */
		public org.talend.transform.io.config.AvroRepConfig.Builder setName(
				java.lang.String value) {
			// validate rejects null only for non-nullable fields; all four fields here accept
			// null.
			validate(fields()[0], value);
			this. name = value;
			fieldSetFlags()[0] = true;
			return this;
		}

		/**
		 * Checks whether the 'name' field has been set.
		 * 
		 * @return True if the 'name' field has been set, false otherwise.
		 */
		public boolean hasName() {
			return fieldSetFlags()[0];
		}

		/**
		 * Clears the value of the 'name' field.
		 * 
		 * @return This builder.
		 */
		public org.talend.transform.io.config.AvroRepConfig.Builder clearName() {
			this. name = null;
			// Resetting the flag makes build() fall back to the schema default, so name becomes
			// "Avro" again.
			fieldSetFlags()[0] = false;
			return this;
		}

		/**
		 * Gets the value of the 'avroNamespace' field.
		 * 
		 * @return The value.
		 */
		public java.lang.String getAvroNamespace() {
			return avroNamespace;
		}

		/**
		 * Sets the value of the 'avroNamespace' field.
		 * 
		 * @param value
		 *            The value of 'avroNamespace'.
		 * @return This builder.
		 */
		public org.talend.transform.io.config.AvroRepConfig.Builder setAvroNamespace(
				java.lang.String value) {
			validate(fields()[1], value);
			this. avroNamespace = value;
			fieldSetFlags()[1] = true;
			return this;
		}

		/**
		 * Checks whether the 'avroNamespace' field has been set.
		 * 
		 * @return True if the 'avroNamespace' field has been set, false
		 *         otherwise.
		 */
		public boolean hasAvroNamespace() {
			return fieldSetFlags()[1];
		}

		/**
		 * Clears the value of the 'avroNamespace' field.
		 * 
		 * @return This builder.
		 */
		public org.talend.transform.io.config.AvroRepConfig.Builder clearAvroNamespace() {
			this. avroNamespace = null;
			fieldSetFlags()[1] = false;
			return this;
		}

		/**
		 * Gets the value of the 'serializedWithoutSchema' field.
		 * 
		 * @return The value.
		 */
		public java.lang.Boolean getSerializedWithoutSchema() {
			return serializedWithoutSchema;
		}

		/**
		 * Sets the value of the 'serializedWithoutSchema' field.
		 * 
		 * @param value
		 *            The value of 'serializedWithoutSchema'.
		 * @return This builder.
		 */
		public org.talend.transform.io.config.AvroRepConfig.Builder setSerializedWithoutSchema(
				java.lang.Boolean value) {
			validate(fields()[2], value);
			this. serializedWithoutSchema = value;
			fieldSetFlags()[2] = true;
			return this;
		}

		/**
		 * Checks whether the 'serializedWithoutSchema' field has been set.
		 * 
		 * @return True if the 'serializedWithoutSchema' field has been set,
		 *         false otherwise.
		 */
		public boolean hasSerializedWithoutSchema() {
			return fieldSetFlags()[2];
		}

		/**
		 * Clears the value of the 'serializedWithoutSchema' field.
		 * 
		 * @return This builder.
		 */
		public org.talend.transform.io.config.AvroRepConfig.Builder clearSerializedWithoutSchema() {
			this. serializedWithoutSchema = null;
			fieldSetFlags()[2] = false;
			return this;
		}

		/**
		 * Gets the value of the 'numberOfBytesToSkip' field.
		 * 
		 * @return The value.
		 */
		public java.lang.Integer getNumberOfBytesToSkip() {
			return numberOfBytesToSkip;
		}

		/**
		 * Sets the value of the 'numberOfBytesToSkip' field.
		 * 
		 * @param value
		 *            The value of 'numberOfBytesToSkip'.
		 * @return This builder.
		 */
		public org.talend.transform.io.config.AvroRepConfig.Builder setNumberOfBytesToSkip(
				java.lang.Integer value) {
			validate(fields()[3], value);
			this. numberOfBytesToSkip = value;
			fieldSetFlags()[3] = true;
			return this;
		}

		/**
		 * Checks whether the 'numberOfBytesToSkip' field has been set.
		 * 
		 * @return True if the 'numberOfBytesToSkip' field has been set, false
		 *         otherwise.
		 */
		public boolean hasNumberOfBytesToSkip() {
			return fieldSetFlags()[3];
		}

		/**
		 * Clears the value of the 'numberOfBytesToSkip' field.
		 * 
		 * @return This builder.
		 */
		public org.talend.transform.io.config.AvroRepConfig.Builder clearNumberOfBytesToSkip() {
			this. numberOfBytesToSkip = null;
			fieldSetFlags()[3] = false;
			return this;
		}

		@Override
		public AvroRepConfig build() {
			try {
				AvroRepConfig record = new AvroRepConfig();
				// Each unset field takes its schema default. A builder with nothing set yields
				// "Avro", null, false and 0.
				record.name = fieldSetFlags()[0] ? this
						. name : (java.lang.String) defaultValue(fields()[0]);
				record.avroNamespace = fieldSetFlags()[1] ? this
						. avroNamespace : (java.lang.String) defaultValue(fields()[1]);
				record.serializedWithoutSchema = fieldSetFlags()[2] ? this
						. serializedWithoutSchema : (java.lang.Boolean) defaultValue(fields()[2]);
				record.numberOfBytesToSkip = fieldSetFlags()[3] ? this
						. numberOfBytesToSkip : (java.lang.Integer) defaultValue(fields()[3]);
				return record;
			} catch (Exception e) {
				// Any failure while resolving defaults is rethrown unchecked.
				throw new org.apache.avro.AvroRuntimeException(e);
			}
		}
	}
}
