package org.talend.maplang.mql.interpreter.schema;

import java.util.List;

/**
 * Which getters apply depends on getSchemaType: getFields and getField for RECORD, getItemSchema
 * for ARRAY, getChoiceTypes for CHOICE, and getSymbols and getSymbolSchema for ENUM.
 */
public interface MqlSchema {
    /**
     * The sixteen kinds fall into three groups. RECORD, ARRAY and CHOICE are complex, ENUM is in
     * neither group, and the other twelve are primitive.
     */
    enum SchemaType {
        RECORD,
        ARRAY,
        CHOICE,
        ENUM,
        STRING,
        BOOLEAN,
        INTEGER,
        LONG,
        FLOAT,
        DOUBLE,
        DECIMAL,
        BYTES,
        DATE,
        TIME,
        DATETIME,
        NULL;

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
         * ENUM is excluded here and from isPrimitive, so code branching on these two checks must
         * handle ENUM separately.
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

        public boolean isDate() { return this == DATE; }

        public boolean isTime() { return this == TIME; }

        public boolean isDateTime() { return this == DATETIME; }

        /**
         * NULL counts as primitive. A constant added to the enum is neither primitive nor complex
         * until it is listed here or in isComplex.
         */
        public boolean isPrimitive() {
            return this == BOOLEAN || this == BYTES || this == DATE ||
                    this == DATETIME || this == DECIMAL || this == DOUBLE ||
                    this == FLOAT || this == INTEGER || this == LONG ||
                    this == NULL || this == STRING || this == TIME;
        }

        /**
         * Only five kinds are numeric. BOOLEAN, BYTES, NULL, STRING and the date and time kinds
         * are primitive but not numeric.
         */
        public boolean isNumeric() {
            return isDecimal() || isDouble() || isFloat() || isInteger() || isLong();
        }

    }

    /**
     * Get the schema's type
     * @return
     */
    SchemaType getSchemaType();

    /**
     * Get the schema of the array's items
     * @return the schema of the array's elements
     */
    MqlSchema getItemSchema();

    /**
     * Get the schema of the map entry values
     * @return the schema of the map values
     */
    MqlSchema getValueSchema();

    /**
     * Get the list of fields of this record's schema
     */
    List<MqlSchemaField> getFields();

    /**
     * Get a field's schema by its name
     * @param name field's name
     * @return field's schema
     */
    MqlSchemaField getField(String name);

    /**
     * Get the list of possible types for a choice schema
     */
    List<MqlSchema> getChoiceTypes();

    /**
     * Get the type of enum symbols
     * @return
     */
    MqlSchema getSymbolSchema();

    /**
     * Get the list of symbols
     */
    List<String> getSymbols();

    /**
     * Are there some embedded handly-dependent schemas
     * @return true if there are some embedded schemas
     */
    boolean hasSchema();

    /**
     * Get the embedded handly-dependent schema
     * @return the embedded schema or null
     */
    <T> T getSchema(Class<T> expectedClass);

    /**
     * Get the full path of this schema
     * @return
     */
    SchemaPath getFullPath();

    /**
     * Create a copy of this schema
     * @return
     */
    MqlSchema copy();

    /**
     * Get a representation of this schema
     * @param expandSchema Indicates that schema of each fild must be expanded
     * @return
     */
    String toString(boolean expandSchema);
}
