package org.talend.maplang.mql.datum.impl;

import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * Class to represent a missing datum.
 */
public class MissingDatum extends InternalDatum {

    private static final String ERROR_MSG_KEY = "missingDatum";

    /**
     * Value that represents a missing value.
     */
    public static final MissingValue VALUE = new MissingValue();

    /**
     * Return true if object is missing value.
     * 
     * @param value value
     * @return true if object is missing value
     */
    public static boolean isMissingValue(Object value) {
        // Tests the type, not identity with VALUE, so missing values that carry a schema from
        // newMissingValue also match.
        return value instanceof MissingValue;
    }

    /**
     * Return true if object is missing value with MQL schema.
     * 
     * @param value object to test
     * @return true if object is missing value with MQL schema
     */
    public static boolean isMissingValueWithSchema(Object value) {
        return value instanceof MissingValue && ((MissingValue) value).hasMqlSchema();
    }

    /**
     * Return the MQL schema of that missing value.
     * 
     * @param value value
     * @return the MQL schema of that missing value.
     */
    public static MqlSchema getMissingValueSchema(Object value) {
        // The caller must pass a missing value, otherwise this throws ClassCastException. Returns
        // null when the value has no schema.
        return ((MissingValue) value).getMqlSchema();
    }

    /**
     * Return true if this datum is a missing datum.
     * 
     * @param datum mql datum to test
     * @return true if this datum is a missing datum
     */
    public static boolean isMissingDatum(MqlDatum datum) {
        return datum instanceof MissingDatum;
    }

    /**
     * Create a new missing value with the MQL schema.
     * 
     * @param mqlSchema MQL schema
     * @return the created missing value
     */
    public static Object newMissingValue(MqlSchema mqlSchema) {
        // Each call creates a new instance. Only the schema-less value is shared, as VALUE.
        return new MissingValue(mqlSchema);
    }

    private MissingValue value;

    /**
     * Constructor
     */
    public MissingDatum() {
        super(ERROR_MSG_KEY);
        // Shares the VALUE singleton, so hasMqlSchema is false and getMqlSchema returns null.
        this.value = VALUE;
    }
    
    /**
     * Constructor with MQL schema
     * 
     * @param mqlSchema MQL schema of the missing value
     */
    public MissingDatum(MqlSchema mqlSchema) {
        super(ERROR_MSG_KEY);
        // A null schema behaves like the no-argument constructor, but gives a distinct instance.
        this.value = new MissingValue(mqlSchema);
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public boolean hasMqlSchema() {
        return this.value.hasMqlSchema();
    }

    @Override
    public MqlSchema getMqlSchema() {
        return this.value.getMqlSchema();
    }

    /**
     * Private, so outside code gets instances only through VALUE and newMissingValue and detects
     * them with isMissingValue.
     */
    private static class MissingValue {

        private MqlSchema mqlSchema;

        protected MissingValue() {
            this(null);
        }

        protected MissingValue(MqlSchema mqlSchema) {
            this.mqlSchema = mqlSchema;
        }

        @Override
        public String toString() {
            // Fixed text, so a missing value prints the same whatever its schema.
            return "MISSING";
        }

        protected boolean hasMqlSchema() {
            return this.mqlSchema != null;
        }

        protected MqlSchema getMqlSchema() {
            return this.mqlSchema;
        }
    }
}
