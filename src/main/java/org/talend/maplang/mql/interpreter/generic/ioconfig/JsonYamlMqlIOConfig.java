/*
 * Bundles the pieces for JSON data described by YAML schemas: a YAML schema config with the
 * default schema names, a new schema cache, and the JSON datum config, reader and writer.
 */
package org.talend.maplang.mql.interpreter.generic.ioconfig;

import org.talend.maplang.mql.datum.json.JsonDatumConfig;
import org.talend.maplang.mql.datum.json.JsonMqlReader;
import org.talend.maplang.mql.datum.json.JsonMqlWriter;
import org.talend.maplang.mql.interpreter.impl.MqlIOConfigImpl;
import org.talend.maplang.mql.schema.SchemaNamesConfig;
import org.talend.maplang.mql.schema.impl.BaseSchemaCache;
import org.talend.maplang.mql.schema.yaml.YamlSchemaConfig;

/**
 * JSON data with YAML schemas.
 */
public class JsonYamlMqlIOConfig extends MqlIOConfigImpl {

    public JsonYamlMqlIOConfig() {
        // Differs from the JSON-with-Avro setup only in the schema config it builds, and each
        // instance gets its own schema cache.
        super(new YamlSchemaConfig(SchemaNamesConfig.getDefaultSchemaNamesConfig()), new BaseSchemaCache(),
                new JsonDatumConfig(), new JsonMqlReader(), new JsonMqlWriter(), NO_NEED_CUSTOM_SCHEMA_IN_MQL_SCHEMA);
    }

}
