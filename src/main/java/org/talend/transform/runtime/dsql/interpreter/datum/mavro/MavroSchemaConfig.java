/*
 * Supplies the Avro-based schema setup for the MQL layer. setup creates the content provider and a
 * schema builder keyed by the two property names below, and the getters hand those out, so they
 * return null until setup has run. The names config is held separately and falls back to the
 * library default.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import org.apache.avro.Schema;
import org.talend.maplang.mql.schema.SchemaBuilder;
import org.talend.maplang.mql.schema.SchemaConfig;
import org.talend.maplang.mql.schema.SchemaContentProvider;
import org.talend.maplang.mql.schema.SchemaContext;
import org.talend.maplang.mql.schema.SchemaNamesConfig;

public class MavroSchemaConfig implements SchemaConfig<Schema> {

    /**
     * Property keys given to MavroSchemaBuilder, one for the DSQL name and one for the external
     * name.
     */
    private static final String DSQL_NAME_PROP = "talend.dsql.name";
    private static final String ORIGINAL_NAME_PROP = "talend.external.name";

    private MavroSchemaContentProvider _contentProvider;
    private MavroSchemaBuilder _schemaBuilder;
    private SchemaNamesConfig schemaNamesConfig;

    @Override
    public void setup(SchemaContext context) {
        _contentProvider = new MavroSchemaContentProvider();
        _schemaBuilder = new MavroSchemaBuilder(DSQL_NAME_PROP, ORIGINAL_NAME_PROP);
    }

    @Override
    public Class<Schema> getSchemaClass() {
        return Schema.class;
    }

    @Override
    public SchemaBuilder<Schema> getSchemaBuilder() {
        return _schemaBuilder;
    }

    @Override
    public SchemaContentProvider<Schema> getSchemaContentProvider() {
        return _contentProvider;
    }

    @Override
    public SchemaNamesConfig getSchemaNamesConfig() {
        // Setting null restores the default.
        return schemaNamesConfig != null ? schemaNamesConfig : SchemaNamesConfig.getDefaultSchemaNamesConfig();
    }

    @Override
    public void setSchemaNamesConfig(SchemaNamesConfig schemaNamesConfig) {
        this.schemaNamesConfig = schemaNamesConfig;
    }
}
