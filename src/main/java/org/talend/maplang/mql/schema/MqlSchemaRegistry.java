/*
 * Stores schemas by string id: lookup, registration under a given or reserved id, bulk
 * registration from a root, and clearing.
 */
package org.talend.maplang.mql.schema;

public interface MqlSchemaRegistry {
    boolean isRegistered(String id);
    MqlSchema get(String id);
    void register(MqlSchema mqlSchema);
    String reserveId();
    void register(String id, MqlSchema mqlSchema);
    void registerAll(MqlSchema rootMqlSchema, boolean registerRefs);
    void clear();
}
