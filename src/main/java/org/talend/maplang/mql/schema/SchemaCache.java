/*
 * Maps schemas of type S to MqlSchema and back, with clearing.
 */
package org.talend.maplang.mql.schema;

public interface SchemaCache<S> {
    void register(S schema, MqlSchema mqlSchema);
    MqlSchema getMqlSchema(S schema);
    S getSchema(MqlSchema mqlSchema);
    void clear();
}
