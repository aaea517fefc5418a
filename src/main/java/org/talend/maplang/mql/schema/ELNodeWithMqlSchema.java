/*
 * Gives an implementing type a readable and writable MqlSchema property.
 */
package org.talend.maplang.mql.schema;

public interface ELNodeWithMqlSchema {
    MqlSchema getMqlSchema();
    void setMqlSchema(MqlSchema mqlSchema);
}
