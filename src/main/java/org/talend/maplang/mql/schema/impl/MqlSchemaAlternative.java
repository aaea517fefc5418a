/*
 * Pairs a choice alternative's position with its schema, which may stay null until setSchema is
 * called. copy keeps the index and copies the schema when there is one. equals and hashCode both
 * use the index and the schema, so two alternatives at different positions differ even when their
 * schemas are equal.
 */
package org.talend.maplang.mql.schema.impl;

import java.util.Objects;

import org.talend.maplang.mql.schema.MqlSchema;

/**
 * One alternative of a choice: its index in the choice and its schema (null while being built).
 */
public class MqlSchemaAlternative implements WithMqlSchema {

    private int index;

    private MqlSchema schema;

    public MqlSchemaAlternative(int index) {
        this(index, null);
    }

    public MqlSchemaAlternative(int index, MqlSchema schema) {
        this.index = index;
        this.schema = schema;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean hasSchema() {
        return schema != null;
    }

    @Override
    public MqlSchema getSchema() {
        return schema;
    }

    @Override
    public void setSchema(MqlSchema schema) {
        this.schema = schema;
    }

    public MqlSchemaAlternative copy() {
        // A null schema stays null in the copy instead of calling copy on it.
        return new MqlSchemaAlternative(index, schema != null ? schema.copy() : null);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, schema);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing with getClass rather than instanceof means an instance of a subclass never
        // equals a plain alternative.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MqlSchemaAlternative other = (MqlSchemaAlternative) obj;
        return index == other.index && Objects.equals(schema, other.schema);
    }
}
