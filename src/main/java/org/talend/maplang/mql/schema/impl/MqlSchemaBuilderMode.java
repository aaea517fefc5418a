package org.talend.maplang.mql.schema.impl;

/**
 * How a schema is inferred from data. LIMITED rejects values whose types cannot share one schema
 * (e.g. a field seen as a number and as a record); FULL merges them into a choice.
 */
public enum MqlSchemaBuilderMode {
    FULL, LIMITED;

    public boolean isFull() {
        return this == FULL;
    }
}
