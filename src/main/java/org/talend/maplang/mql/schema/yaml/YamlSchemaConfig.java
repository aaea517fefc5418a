/*
 * Supplies the YAML schema class, one YamlSchemaBuilder and one content provider per config
 * instance, and holds the names configuration. The builder and provider are created on first
 * request and then reused. Because the same builder instance is returned on every call, named
 * records and enums registered by one build stay visible to later lookups made through this
 * config.
 */
package org.talend.maplang.mql.schema.yaml;

import org.talend.maplang.mql.schema.SchemaBuilder;
import org.talend.maplang.mql.schema.SchemaConfig;
import org.talend.maplang.mql.schema.SchemaContentProvider;
import org.talend.maplang.mql.schema.SchemaContext;
import org.talend.maplang.mql.schema.SchemaNamesConfig;

/**
 * Hands out one shared YAML schema builder and content provider. The names configuration is only
 * kept for the context: YAML schemas carry DSQL and original names themselves.
 */
public class YamlSchemaConfig implements SchemaConfig<YamlSchema> {

    private SchemaNamesConfig schemaNamesConfig;
    private YamlSchemaContentProvider schemaContentProvider;
    private YamlSchemaBuilder yamlSchemaBuilder;

    public YamlSchemaConfig(SchemaNamesConfig schemaNamesConfig) {
        this.schemaNamesConfig = schemaNamesConfig;
    }

    /**
     * Nothing is read from the context; the builder and provider need no setup.
     */
    @Override
    public void setup(SchemaContext context) {
    }

    @Override
    public Class<YamlSchema> getSchemaClass() {
        return YamlSchema.class;
    }

    @Override
    public SchemaBuilder<YamlSchema> getSchemaBuilder() {
        // Created on the first call and kept, so names registered through it persist across calls.
        if (yamlSchemaBuilder == null) {
            yamlSchemaBuilder = new YamlSchemaBuilder();
        }
        return yamlSchemaBuilder;
    }

    @Override
    public SchemaContentProvider<YamlSchema> getSchemaContentProvider() {
        if (schemaContentProvider == null) {
            schemaContentProvider = new YamlSchemaContentProvider();
        }
        return schemaContentProvider;
    }

    @Override
    public void setSchemaNamesConfig(SchemaNamesConfig schemaNamesConfig) {
        this.schemaNamesConfig = schemaNamesConfig;
    }

    @Override
    public SchemaNamesConfig getSchemaNamesConfig() {
        return schemaNamesConfig;
    }
}
