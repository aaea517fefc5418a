/*
 * Groups a schema type S's class, builder, content provider and naming settings, configured
 * through setup(SchemaContext).
 */
package org.talend.maplang.mql.schema;

public interface SchemaConfig<S> {
    void setup(SchemaContext ctx);

    Class<S> getSchemaClass();

    SchemaBuilder<S> getSchemaBuilder();

    SchemaContentProvider<S> getSchemaContentProvider();

    void setSchemaNamesConfig(SchemaNamesConfig schemaNamesConfig);

    SchemaNamesConfig getSchemaNamesConfig();
}
