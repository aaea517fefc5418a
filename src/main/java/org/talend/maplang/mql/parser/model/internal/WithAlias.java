package org.talend.maplang.mql.parser.model.internal;

/**
 * A clause that may name its items: "... as alias".
 */
public interface WithAlias {

    boolean hasAlias();

    String getAlias();

    void setAlias(String alias);
}
