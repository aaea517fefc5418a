/*
 * Describes a schema in a format-neutral way: a SchemaType tag plus accessors whose use depends on
 * that tag, such as an item schema for arrays, fields for records, choice types for unions and
 * symbols for enums. The enum's predicates group the tags into complex, primitive and numeric
 * sets, which callers can test before choosing which accessor to read.
 */
package org.talend.maplang.mql.interpreter.schema;

import java.util.List;

public interface MqlSchema {

    enum SchemaType {
        RECORD, ARRAY, CHOICE, ENUM, STRING, BOOLEAN, INTEGER, LONG, FLOAT, DOUBLE, DECIMAL, BYTES, DATE, TIME, DATETIME, NULL, UNKNOWN;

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
         * Complex covers only ARRAY, RECORD and CHOICE, so ENUM and UNKNOWN are neither complex
         * nor primitive.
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
         * Lists every tag except RECORD, ARRAY, CHOICE, ENUM and UNKNOWN, which makes twelve of
         * the seventeen tags primitive, NULL among them.
         */
        public boolean isPrimitive() {
            return this == BOOLEAN || this == BYTES || this == DATE || this == DATETIME || this == DECIMAL
                    || this == DOUBLE || this == FLOAT || this == INTEGER || this == LONG || this == NULL
                    || this == STRING || this == TIME;
        }

        /**
         * Five tags are numeric, so BOOLEAN, BYTES, STRING, NULL and the date and time tags are
         * primitive but not numeric.
         */
        public boolean isNumeric() {
            return isDecimal() || isDouble() || isFloat() || isInteger() || isLong();
        }

        public boolean isUnknown() {
            return this == UNKNOWN;
        }
    }

    SchemaType getSchemaType();

    MqlSchema getItemSchema();

    MqlSchema getValueSchema();

    List<MqlSchemaField> getFields();

    MqlSchemaField getField(String fieldName);

    List<MqlSchema> getChoiceTypes();

    MqlSchema getSymbolSchema();

    List<String> getSymbols();

    boolean hasSchema();

    <T> T getSchema(Class<T> schemaClass);

    SchemaPath getFullPath();

    MqlSchema copy();

    String toString(boolean forDisplay);

}
