/*
 * Matches string paths against a schema path and derives relative paths.
 */
package org.talend.maplang.mql.schema;

public interface SchemaPath {
    boolean matches(String path);
    boolean isRootOf(String path);
    String getRelativePath(String path);
}
