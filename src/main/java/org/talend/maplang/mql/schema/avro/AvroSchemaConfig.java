/*
 * Supplies Avro as the schema type for MQL, with a schema builder and a content provider that are
 * each created on first request from the schema names config and then reused. The builder takes
 * the DSQL-name property and the first original-name property from that config.
 */
package org.talend.maplang.mql.schema.avro;

import org.apache.avro.Schema;
import org.talend.maplang.mql.schema.SchemaBuilder;
import org.talend.maplang.mql.schema.SchemaConfig;
import org.talend.maplang.mql.schema.SchemaContentProvider;
import org.talend.maplang.mql.schema.SchemaContext;
import org.talend.maplang.mql.schema.SchemaNamesConfig;

public class AvroSchemaConfig implements SchemaConfig<Schema> {

    private SchemaNamesConfig schemaNamesConfig;
    private AvroSchemaContentProvider schemaContentProvider;
    private SchemaBuilder<Schema> avroSchemaBuilder;

    public AvroSchemaConfig(SchemaNamesConfig schemaNamesConfig) {
        this.schemaNamesConfig = schemaNamesConfig;
    }

    /**
     * No setup is needed for Avro, so the context is ignored.
     */
    public void setup(SchemaContext context) {
    }

    public Class<Schema> getSchemaClass() {
        return Schema.class;
    }

    @Override
    public SchemaBuilder<Schema> getSchemaBuilder() {
        if (avroSchemaBuilder == null) {
            // Created once, so a config set later through setSchemaNamesConfig does not change an
            // existing builder.
            avroSchemaBuilder = new AvroSchemaBuilder(schemaNamesConfig.getDsqlNameProp(), AvroUtils.getFirstOriginalNameProp(schemaNamesConfig.getOriginalNameProps()));
        }
        return avroSchemaBuilder;
    }

    @Override
    public SchemaContentProvider<Schema> getSchemaContentProvider() {
        if (schemaContentProvider == null) {
            schemaContentProvider = new AvroSchemaContentProvider(schemaNamesConfig);
        }
        return schemaContentProvider;
    }

    /**
     * Only a builder or content provider not yet created will see the new config.
     */
    public void setSchemaNamesConfig(SchemaNamesConfig schemaNamesConfig) {
        this.schemaNamesConfig = schemaNamesConfig;
    }

    public SchemaNamesConfig getSchemaNamesConfig() {
        return schemaNamesConfig;
    }

}
