package org.talend.maplang.mql.schema.yaml;

import org.talend.maplang.mql.schema.SchemaBuilder;
import org.talend.maplang.mql.schema.SchemaConfig;
import org.talend.maplang.mql.schema.SchemaContentProvider;
import org.talend.maplang.mql.schema.SchemaContext;
import org.talend.maplang.mql.schema.SchemaNamesConfig;

/**
 * The configuration of the YAML schemas: their builder and content provider.
 */
public class YamlSchemaConfig implements SchemaConfig<YamlSchema> {

    private SchemaNamesConfig schemaNamesConfig = SchemaNamesConfig.getDefaultSchemaNamesConfig();

    private YamlSchemaContentProvider schemaContentProvider = new YamlSchemaContentProvider();

    @Override
    public void setup(SchemaContext ctx) {
    }

    @Override
    public Class<YamlSchema> getSchemaClass() {
        return YamlSchema.class;
    }

    /**
     * A new builder for each schema built, since a builder refers to the records it made by name.
     */
    @Override
    public SchemaBuilder<YamlSchema> getSchemaBuilder() {
        return new YamlSchemaBuilder();
    }

    @Override
    public SchemaContentProvider<YamlSchema> getSchemaContentProvider() {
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
