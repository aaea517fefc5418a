package org.talend.transform.io.config;

@org.apache.avro.specific.AvroGenerated
public class XQueryRunConfig extends org.apache.avro.specific.SpecificRecordBase
        implements org.apache.avro.specific.SpecificRecord {
    /**
     * The only field is a nullable list of lists of strings with default null. The outer index
     * selects an element and the inner list holds that element's values.
     */
    public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse(
            "{\"type\":\"record\",\"name\":\"XQueryRunConfig\",\"namespace\":\"org.talend.transform.io.config\",\"doc\":\"Generated XQuery sometimes requires additional runtime configuration parameters\",\"fields\":[{\"name\":\"valueSets\",\"type\":[\"null\",{\"type\":\"array\",\"items\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}}],\"doc\":\"First index is for the element and then each element have a set of values\",\"default\":null}]}");

    public static org.apache.avro.Schema getClassSchema() {
        return SCHEMA$;
    }

    /**
     * Reads a run configuration from its Avro JSON form, e.g.
     * <code>{"valueSets": {"array": [["A", "B"], ["X"]]}}</code>.
     */
    @SuppressWarnings("unchecked")
    public static XQueryRunConfig deserialize(java.io.InputStream is) throws java.io.IOException {
        org.apache.avro.io.Decoder decoder = org.apache.avro.io.DecoderFactory.get().jsonDecoder(SCHEMA$, is);
        org.apache.avro.generic.GenericRecord record = new org.apache.avro.generic.GenericDatumReader<org.apache.avro.generic.GenericRecord>(
                SCHEMA$).read(null, decoder);
        return new XQueryRunConfig((java.util.List<java.util.List<java.lang.String>>) record.get("valueSets"));
    }

    @Deprecated
    public java.util.List<java.util.List<java.lang.String>> valueSets;

    /**
     * Default constructor. Note that this does not initialize fields to their
     * default values from the schema. If that is desired then one should use
     * <code>newBuilder()</code>.
     */
    public XQueryRunConfig() {
    }

    /**
     * All-args constructor.
     */
    public XQueryRunConfig(java.util.List<java.util.List<java.lang.String>> valueSets) {
        // The list is kept by reference, so later changes by the caller show up in this record.
        this.valueSets = valueSets;
    }

    public org.apache.avro.Schema getSchema() {
        return SCHEMA$;
    }

    // Used by DatumWriter. Applications should not call.
    public java.lang.Object get(int field$) {
        switch (field$) {
        case 0:
            return valueSets;
        default:
            throw new org.apache.avro.AvroRuntimeException("Bad index");
        }
    }

    // Used by DatumReader. Applications should not call.
    @SuppressWarnings(value = "unchecked")
    public void put(int field$, java.lang.Object value$) {
        switch (field$) {
        case 0:
            // An unchecked cast; element types are not checked here and fail only when the items
            // are read.
            valueSets = (java.util.List<java.util.List<java.lang.String>>) (value$);
            break;
        default:
            throw new org.apache.avro.AvroRuntimeException("Bad index");
        }
    }

    /**
     * Gets the value of the 'valueSets' field. First index is for the element
     * and then each element have a set of values
     */
    public java.util.List<java.util.List<java.lang.String>> getValueSets() {
        return valueSets;
    }

    /**
     * Sets the value of the 'valueSets' field. First index is for the element
     * and then each element have a set of values
     * 
     * @param value
     *            the value to set.
     */
    public void setValueSets(java.util.List<java.util.List<java.lang.String>> value) {
        // The list is stored by reference, not copied.
        this.valueSets = value;
    }

    /**
     * Creates a new XQueryRunConfig RecordBuilder.
     * 
     * @return A new XQueryRunConfig RecordBuilder
     */
    public static org.talend.transform.io.config.XQueryRunConfig.Builder newBuilder() {
        return new org.talend.transform.io.config.XQueryRunConfig.Builder();
    }

    /**
     * Creates a new XQueryRunConfig RecordBuilder by copying an existing
     * Builder.
     * 
     * @param other
     *            The existing builder to copy.
     * @return A new XQueryRunConfig RecordBuilder
     */
    public static org.talend.transform.io.config.XQueryRunConfig.Builder newBuilder(
            org.talend.transform.io.config.XQueryRunConfig.Builder other) {
        return new org.talend.transform.io.config.XQueryRunConfig.Builder(other);
    }

    /**
     * Creates a new XQueryRunConfig RecordBuilder by copying an existing
     * XQueryRunConfig instance.
     * 
     * @param other
     *            The existing instance to copy.
     * @return A new XQueryRunConfig RecordBuilder
     */
    public static org.talend.transform.io.config.XQueryRunConfig.Builder newBuilder(
            org.talend.transform.io.config.XQueryRunConfig other) {
        return new org.talend.transform.io.config.XQueryRunConfig.Builder(other);
    }

    /**
     * RecordBuilder for XQueryRunConfig instances.
     */
    public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<XQueryRunConfig>
            implements org.apache.avro.data.RecordBuilder<XQueryRunConfig> {

        private java.util.List<java.util.List<java.lang.String>> valueSets;

        /** Creates a new Builder */
        private Builder() {
            super(org.talend.transform.io.config.XQueryRunConfig.SCHEMA$);
        }

        /**
         * Creates a Builder by copying an existing Builder.
         * 
         * @param other
         *            The existing Builder to copy.
         */
        private Builder(org.talend.transform.io.config.XQueryRunConfig.Builder other) {
            super(other);
            // The union includes null, so this passes even when the source value is null.
            if (isValidValue(fields()[0], other.valueSets)) {
                // A deep copy, so the new builder's nested lists are independent of the source.
                this.valueSets = data().deepCopy(fields()[0].schema(), other.valueSets);
                fieldSetFlags()[0] = true;
            }
        }

        /**
         * Creates a Builder by copying an existing XQueryRunConfig instance
         * 
         * @param other
         *            The existing instance to copy.
         */
        private Builder(org.talend.transform.io.config.XQueryRunConfig other) {
            super(org.talend.transform.io.config.XQueryRunConfig.SCHEMA$);
            if (isValidValue(fields()[0], other.valueSets)) {
                // Deep-copied here too, so later changes to the record's lists do not reach this
                // builder.
                this.valueSets = data().deepCopy(fields()[0].schema(), other.valueSets);
                fieldSetFlags()[0] = true;
            }
        }

        /**
         * Gets the value of the 'valueSets' field. First index is for the
         * element and then each element have a set of values
         * 
         * @return The value.
         */
        public java.util.List<java.util.List<java.lang.String>> getValueSets() {
            return valueSets;
        }

        /**
         * Sets the value of the 'valueSets' field. First index is for the
         * element and then each element have a set of values
         * 
         * @param value
         *            The value of 'valueSets'.
         * @return This builder.
         */
        public org.talend.transform.io.config.XQueryRunConfig.Builder setValueSets(
                java.util.List<java.util.List<java.lang.String>> value) {
            validate(fields()[0], value);
            // Unlike the copy constructors, this keeps the caller's list by reference.
            this.valueSets = value;
            fieldSetFlags()[0] = true;
            return this;
        }

        /**
         * Checks whether the 'valueSets' field has been set.
         * 
         * @return True if the 'valueSets' field has been set, false otherwise.
         */
        public boolean hasValueSets() {
            return fieldSetFlags()[0];
        }

        /**
         * Clears the value of the 'valueSets' field.
         * 
         * @return This builder.
         */
        public org.talend.transform.io.config.XQueryRunConfig.Builder clearValueSets() {
            valueSets = null;
            // Clearing means build() yields the default, which is null, not an empty list.
            fieldSetFlags()[0] = false;
            return this;
        }

        @Override
        public XQueryRunConfig build() {
            try {
                XQueryRunConfig record = new XQueryRunConfig();
                // An unset field yields null, so readers of valueSets must handle null as well as
                // empty lists.
                record.valueSets = fieldSetFlags()[0] ? this.valueSets
                        : (java.util.List<java.util.List<java.lang.String>>) defaultValue(fields()[0]);
                return record;
            } catch (Exception e) {
                // Any failure while resolving the default is rethrown unchecked.
                throw new org.apache.avro.AvroRuntimeException(e);
            }
        }
    }
}
