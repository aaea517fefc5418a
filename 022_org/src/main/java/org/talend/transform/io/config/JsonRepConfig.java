package org.talend.transform.io.config;

@org.apache.avro.specific.AvroGenerated
public class JsonRepConfig extends org.apache.avro.specific.SpecificRecordBase
        implements org.apache.avro.specific.SpecificRecord {
    /**
     * preprocessing and matching are plain boolean, not unions with null, so null is never valid
     * for them. name defaults to "Json" and encoding to "UTF-8".
     */
    public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"JsonRepConfig\",\"namespace\":\"org.talend.transform.io.config\",\"fields\":[{\"name\":\"name\",\"type\":[{\"type\":\"string\",\"avro.java.string\":\"String\"},\"null\"],\"default\":\"Json\"},{\"name\":\"preprocessing\",\"type\":\"boolean\",\"default\":false},{\"name\":\"matching\",\"type\":\"boolean\",\"default\":false},{\"name\":\"encoding\",\"type\":[{\"type\":\"string\",\"avro.java.string\":\"String\"},\"null\"],\"default\":\"UTF-8\"}]}");

    public static org.apache.avro.Schema getClassSchema() {
        return SCHEMA$;
    }

    @Deprecated
    public java.lang.String name;
    @Deprecated
    public boolean preprocessing;
    @Deprecated
    public boolean matching;
    @Deprecated
    public java.lang.String encoding;

    /**
     * Default constructor. Note that this does not initialize fields to their
     * default values from the schema. If that is desired then one should use
     * <code>newBuilder()</code>.
     */
    public JsonRepConfig() {
    }

    /**
     * All-args constructor.
     */
    public JsonRepConfig(java.lang.String name, java.lang.Boolean preprocessing, java.lang.Boolean matching,
            java.lang.String encoding) {
        this.name = name;
        // The boxed argument is unboxed here, so passing null for preprocessing or matching throws
        // NullPointerException.
        this.preprocessing = preprocessing;
        this.matching = matching;
        this.encoding = encoding;
    }

    public org.apache.avro.Schema getSchema() {
        return SCHEMA$;
    }

    // Used by DatumWriter. Applications should not call.
    public java.lang.Object get(int field$) {
        switch (field$) {
        case 0:
            return name;
        case 1:
            return preprocessing;
        case 2:
            return matching;
        case 3:
            return encoding;
        default:
            throw new org.apache.avro.AvroRuntimeException("Bad index");
        }
    }

    // Used by DatumReader. Applications should not call.
    @SuppressWarnings(value = "unchecked")
    public void put(int field$, java.lang.Object value$) {
        switch (field$) {
        case 0:
            name = (java.lang.String) (value$);
            break;
        case 1:
            // Unboxing cast: a null value throws NullPointerException instead of storing null.
            preprocessing = (java.lang.Boolean) (value$);
            break;
        case 2:
            matching = (java.lang.Boolean) (value$);
            break;
        case 3:
            encoding = (java.lang.String) (value$);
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
        this.name = value;
    }

    /**
     * Gets the value of the 'preprocessing' field.
     */
    public java.lang.Boolean getPreprocessing() {
        return preprocessing;
    }

    /**
     * Sets the value of the 'preprocessing' field.
     * 
     * @param value
     *            the value to set.
     */
    public void setPreprocessing(java.lang.Boolean value) {
        // A null argument throws NullPointerException on unboxing.
        this.preprocessing = value;
    }

    /**
     * Gets the value of the 'matching' field.
     */
    public java.lang.Boolean getMatching() {
        return matching;
    }

    /**
     * Sets the value of the 'matching' field.
     * 
     * @param value
     *            the value to set.
     */
    public void setMatching(java.lang.Boolean value) {
        this.matching = value;
    }

    /**
     * Gets the value of the 'encoding' field.
     */
    public java.lang.String getEncoding() {
        return encoding;
    }

    /**
     * Sets the value of the 'encoding' field.
     * 
     * @param value
     *            the value to set.
     */
    public void setEncoding(java.lang.String value) {
        this.encoding = value;
    }

    /**
     * Creates a new JsonRepConfig RecordBuilder.
     * 
     * @return A new JsonRepConfig RecordBuilder
     */
    public static org.talend.transform.io.config.JsonRepConfig.Builder newBuilder() {
        return new org.talend.transform.io.config.JsonRepConfig.Builder();
    }

    /**
     * Creates a new JsonRepConfig RecordBuilder by copying an existing Builder.
     * 
     * @param other
     *            The existing builder to copy.
     * @return A new JsonRepConfig RecordBuilder
     */
    public static org.talend.transform.io.config.JsonRepConfig.Builder newBuilder(
            org.talend.transform.io.config.JsonRepConfig.Builder other) {
        return new org.talend.transform.io.config.JsonRepConfig.Builder(other);
    }

    /**
     * Creates a new JsonRepConfig RecordBuilder by copying an existing
     * JsonRepConfig instance.
     * 
     * @param other
     *            The existing instance to copy.
     * @return A new JsonRepConfig RecordBuilder
     */
    public static org.talend.transform.io.config.JsonRepConfig.Builder newBuilder(
            org.talend.transform.io.config.JsonRepConfig other) {
        return new org.talend.transform.io.config.JsonRepConfig.Builder(other);
    }

    /**
     * RecordBuilder for JsonRepConfig instances.
     */
    public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<JsonRepConfig>
            implements org.apache.avro.data.RecordBuilder<JsonRepConfig> {

        private java.lang.String name;
        /**
         * Primitive, so an unset builder holds false, but build() only reads it when the flag is
         * set.
         */
        private boolean preprocessing;
        private boolean matching;
        private java.lang.String encoding;

        /** Creates a new Builder */
        private Builder() {
            super(org.talend.transform.io.config.JsonRepConfig.SCHEMA$);
        }

        /**
         * Creates a Builder by copying an existing Builder.
         * 
         * @param other
         *            The existing Builder to copy.
         */
        private Builder(org.talend.transform.io.config.JsonRepConfig.Builder other) {
            super(other);
            if (isValidValue(fields()[0], other.name)) {
                this.name = data().deepCopy(fields()[0].schema(), other.name);
                fieldSetFlags()[0] = true;
            }
            // The primitive is boxed and never null, so this check always passes and the flag is
            // always set.
            if (isValidValue(fields()[1], other.preprocessing)) {
                this.preprocessing = data().deepCopy(fields()[1].schema(), other.preprocessing);
                fieldSetFlags()[1] = true;
            }
            if (isValidValue(fields()[2], other.matching)) {
                this.matching = data().deepCopy(fields()[2].schema(), other.matching);
                fieldSetFlags()[2] = true;
            }
            if (isValidValue(fields()[3], other.encoding)) {
                this.encoding = data().deepCopy(fields()[3].schema(), other.encoding);
                fieldSetFlags()[3] = true;
            }
        }

        /**
         * Creates a Builder by copying an existing JsonRepConfig instance
         * 
         * @param other
         *            The existing instance to copy.
         */
        private Builder(org.talend.transform.io.config.JsonRepConfig other) {
            super(org.talend.transform.io.config.JsonRepConfig.SCHEMA$);
            if (isValidValue(fields()[0], other.name)) {
                this.name = data().deepCopy(fields()[0].schema(), other.name);
                fieldSetFlags()[0] = true;
            }
            if (isValidValue(fields()[1], other.preprocessing)) {
                this.preprocessing = data().deepCopy(fields()[1].schema(), other.preprocessing);
                fieldSetFlags()[1] = true;
            }
            if (isValidValue(fields()[2], other.matching)) {
                this.matching = data().deepCopy(fields()[2].schema(), other.matching);
                fieldSetFlags()[2] = true;
            }
            if (isValidValue(fields()[3], other.encoding)) {
                this.encoding = data().deepCopy(fields()[3].schema(), other.encoding);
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
        public org.talend.transform.io.config.JsonRepConfig.Builder setName(java.lang.String value) {
            validate(fields()[0], value);
            this.name = value;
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
        public org.talend.transform.io.config.JsonRepConfig.Builder clearName() {
            name = null;
            fieldSetFlags()[0] = false;
            return this;
        }

        /**
         * Gets the value of the 'preprocessing' field.
         * 
         * @return The value.
         */
        public java.lang.Boolean getPreprocessing() {
            return preprocessing;
        }

        /**
         * Sets the value of the 'preprocessing' field.
         * 
         * @param value
         *            The value of 'preprocessing'.
         * @return This builder.
         */
        public org.talend.transform.io.config.JsonRepConfig.Builder setPreprocessing(boolean value) {
            // The boxed boolean is never null, so this check cannot fail.
            validate(fields()[1], value);
            this.preprocessing = value;
            fieldSetFlags()[1] = true;
            return this;
        }

        /**
         * Checks whether the 'preprocessing' field has been set.
         * 
         * @return True if the 'preprocessing' field has been set, false
         *         otherwise.
         */
        public boolean hasPreprocessing() {
            return fieldSetFlags()[1];
        }

        /**
         * Clears the value of the 'preprocessing' field.
         * 
         * @return This builder.
         */
        public org.talend.transform.io.config.JsonRepConfig.Builder clearPreprocessing() {
            // Only the flag is reset; the stored value remains, and getPreprocessing still returns
            // it. build() ignores it and uses the default false.
            fieldSetFlags()[1] = false;
            return this;
        }

        /**
         * Gets the value of the 'matching' field.
         * 
         * @return The value.
         */
        public java.lang.Boolean getMatching() {
            return matching;
        }

        /**
         * Sets the value of the 'matching' field.
         * 
         * @param value
         *            The value of 'matching'.
         * @return This builder.
         */
        public org.talend.transform.io.config.JsonRepConfig.Builder setMatching(boolean value) {
            validate(fields()[2], value);
            this.matching = value;
            fieldSetFlags()[2] = true;
            return this;
        }

        /**
         * Checks whether the 'matching' field has been set.
         * 
         * @return True if the 'matching' field has been set, false otherwise.
         */
        public boolean hasMatching() {
            return fieldSetFlags()[2];
        }

        /**
         * Clears the value of the 'matching' field.
         * 
         * @return This builder.
         */
        public org.talend.transform.io.config.JsonRepConfig.Builder clearMatching() {
            // As with preprocessing, the old value remains readable through getMatching, but
            // build() uses the default false.
            fieldSetFlags()[2] = false;
            return this;
        }

        /**
         * Gets the value of the 'encoding' field.
         * 
         * @return The value.
         */
        public java.lang.String getEncoding() {
            return encoding;
        }

        /**
         * Sets the value of the 'encoding' field.
         * 
         * @param value
         *            The value of 'encoding'.
         * @return This builder.
         */
        public org.talend.transform.io.config.JsonRepConfig.Builder setEncoding(java.lang.String value) {
            validate(fields()[3], value);
            this.encoding = value;
            fieldSetFlags()[3] = true;
            return this;
        }

        /**
         * Checks whether the 'encoding' field has been set.
         * 
         * @return True if the 'encoding' field has been set, false otherwise.
         */
        public boolean hasEncoding() {
            return fieldSetFlags()[3];
        }

        /**
         * Clears the value of the 'encoding' field.
         * 
         * @return This builder.
         */
        public org.talend.transform.io.config.JsonRepConfig.Builder clearEncoding() {
            // Clearing lets build() restore the default "UTF-8" rather than leaving null.
            encoding = null;
            fieldSetFlags()[3] = false;
            return this;
        }

        @Override
        public JsonRepConfig build() {
            try {
                JsonRepConfig record = new JsonRepConfig();
                // An unset name becomes "Json".
                record.name = fieldSetFlags()[0] ? this.name : (java.lang.String) defaultValue(fields()[0]);
                // The default comes back boxed and is unboxed into the primitive field.
                record.preprocessing = fieldSetFlags()[1] ? this.preprocessing
                        : (java.lang.Boolean) defaultValue(fields()[1]);
                record.matching = fieldSetFlags()[2] ? this.matching : (java.lang.Boolean) defaultValue(fields()[2]);
                // An unset encoding becomes "UTF-8". A value set explicitly to null stays null.
                record.encoding = fieldSetFlags()[3] ? this.encoding : (java.lang.String) defaultValue(fields()[3]);
                return record;
            } catch (Exception e) {
                // Any failure while resolving defaults is rethrown unchecked.
                throw new org.apache.avro.AvroRuntimeException(e);
            }
        }
    }
}
