package org.talend.maplang.mql.interpreter.generic.ioconfig;

import org.talend.maplang.mql.datum.json.JsonDatumConfig;
import org.talend.maplang.mql.datum.yaml.YamlMqlReader;
import org.talend.maplang.mql.datum.yaml.YamlMqlWriter;
import org.talend.maplang.mql.interpreter.impl.MqlIOConfigImpl;
import org.talend.maplang.mql.schema.SchemaNamesConfig;
import org.talend.maplang.mql.schema.impl.BaseSchemaCache;
import org.talend.maplang.mql.schema.yaml.YamlSchemaConfig;

/**
 * YAML data with YAML schemas. YAML values have the shapes of JSON values (mappings, sequences,
 * scalars), so they are held in the JSON model.
 */
public class YamlYamlMqlIOConfig extends MqlIOConfigImpl {

    public YamlYamlMqlIOConfig() {
        super(new YamlSchemaConfig(SchemaNamesConfig.getDefaultSchemaNamesConfig()), new BaseSchemaCache(),
                new JsonDatumConfig(), new YamlMqlReader(), new YamlMqlWriter(), NO_NEED_CUSTOM_SCHEMA_IN_MQL_SCHEMA);
    }

}
