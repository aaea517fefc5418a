/*
 * Two-way cache between framework schemas of type S and their MQL schemas. register fills both
 * maps, so a lookup works from either side. The maps are created on the first register; before
 * that, both getters return null, as they do for an unknown key.
 */
package org.talend.maplang.mql.schema.impl;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.SchemaCache;

public class BaseSchemaCache<S> implements SchemaCache<S> {

    private Map<S, MqlSchema> schemaToMqlSchemaCache;

    /**
     * Keyed by MqlSchema, so lookups rely on MqlSchema equality; two equal MQL schemas share one
     * entry.
     */
    private Map<MqlSchema, S> mqlSchemaToSchemaCache;

    @Override
    public void register(S schema, MqlSchema mqlSchema) {
        if (this.schemaToMqlSchemaCache == null) {
            this.schemaToMqlSchemaCache = new HashMap<>();
        }
        this.schemaToMqlSchemaCache.put(schema, mqlSchema);

        if (this.mqlSchemaToSchemaCache == null) {
            this.mqlSchemaToSchemaCache = new HashMap<>();
        }
        this.mqlSchemaToSchemaCache.put(mqlSchema, schema);
    }

    @Override
    public MqlSchema getMqlSchema(S schema) {
        return schemaToMqlSchemaCache != null ? schemaToMqlSchemaCache.get(schema) : null;
    }

    @Override
    public S getSchema(MqlSchema mqlSchema) {
        return mqlSchemaToSchemaCache != null ? mqlSchemaToSchemaCache.get(mqlSchema) : null;
    }

    @Override
    public void clear() {
        if (schemaToMqlSchemaCache != null) {
            this.schemaToMqlSchemaCache.clear();
        }
        if (mqlSchemaToSchemaCache != null) {
            this.mqlSchemaToSchemaCache.clear();
        }
    }
}
