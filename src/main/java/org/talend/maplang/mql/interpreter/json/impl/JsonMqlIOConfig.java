/*
 * Builds the I/O configuration for JSON mapping, handing the base configuration an Avro schema
 * config with default schema names, a schema cache, and JSON datum config, reader and writer; the
 * only choice left to callers is the custom-schema flag.
 */
package org.talend.maplang.mql.interpreter.json.impl;

import org.talend.maplang.mql.datum.json.JsonDatumConfig;
import org.talend.maplang.mql.datum.json.JsonMqlReader;
import org.talend.maplang.mql.datum.json.JsonMqlWriter;
import org.talend.maplang.mql.interpreter.impl.MqlIOConfigImpl;
import org.talend.maplang.mql.schema.SchemaNamesConfig;
import org.talend.maplang.mql.schema.avro.AvroSchemaConfig;
import org.talend.maplang.mql.schema.impl.BaseSchemaCache;

public class JsonMqlIOConfig extends MqlIOConfigImpl {

    public JsonMqlIOConfig() {
        // Passes the inherited NO_NEED_CUSTOM_SCHEMA_IN_MQL_SCHEMA constant as the flag.
        this(NO_NEED_CUSTOM_SCHEMA_IN_MQL_SCHEMA);
    }

    /**
     * Creates a JsonMqlConfiguration
     * 
     * @param needCustomSchemaInMqlSchema True if Mql schema needs to store full custom schema definition
     */
    public JsonMqlIOConfig(boolean needCustomSchemaInMqlSchema) {
        // Each instance gets its own new cache, reader and writer, so schemas cached by one
        // configuration are not shared with another.
        super(new AvroSchemaConfig(SchemaNamesConfig.getDefaultSchemaNamesConfig()), new BaseSchemaCache(),
                new JsonDatumConfig(), new JsonMqlReader(), new JsonMqlWriter(), needCustomSchemaInMqlSchema);
    }

}
