package org.talend.maplang.mql.schema.impl;

import org.talend.maplang.mql.schema.MqlSchema;

/**
 * A slot that holds one schema: a record field, a choice alternative or an array's items.
 */
public interface WithMqlSchema {

    boolean hasSchema();

    MqlSchema getSchema();

    void setSchema(MqlSchema schema);
}
