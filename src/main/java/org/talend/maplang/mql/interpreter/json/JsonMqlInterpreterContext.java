package org.talend.maplang.mql.interpreter.json;

import org.apache.avro.Schema;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.schema.SchemaCache;
import org.talend.maplang.mql.schema.SchemaContext;
import org.talend.maplang.mql.schema.impl.MqlSchemaBuilderMode;

/**
 * The JsonMql interpreter context to store data that are used during interpretation
 */
public interface JsonMqlInterpreterContext extends MqlInterpreterContext {

    /**
     * Sets the MqlSchemaBuilder mode for this interpreter context
     * 
     * @param mqlSchemaBuilderMode The mode to set
     * @return The current SchemaContext
     */
    public SchemaContext setMqlSchemaBuilderMode(MqlSchemaBuilderMode mqlSchemaBuilderMode);

    /**
     * Get the schema cache.
     * 
     * @return The schema cache.
     */
    public SchemaCache<Schema> getSchemaCache();

}
