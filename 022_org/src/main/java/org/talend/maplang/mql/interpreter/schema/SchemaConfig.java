/*
 * Gives, for a schema type S, its class, a builder for each MqlSchemaKind and a provider that
 * reads schema content.
 */
package org.talend.maplang.mql.interpreter.schema;

public interface SchemaConfig<S> {

    Class<S> getSchemaClass();

    SchemaBuilder<S> getSchemaBuilder(MqlSchemaKind kind);

    /**
     * Without a kind, the OUT builder is returned.
     */
    default SchemaBuilder<S> getSchemaBuilder() {
        return getSchemaBuilder(MqlSchemaKind.OUT);
    }

    SchemaContentProvider<S> getSchemaContentProvider();

}
