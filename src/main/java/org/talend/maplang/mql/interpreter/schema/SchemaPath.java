/*
 * Models a location within a schema that can be matched against names and other paths and made
 * relative to a parent path.
 */
package org.talend.maplang.mql.interpreter.schema;

public interface SchemaPath {

    boolean matches(String name);

    boolean isRootOf(String path);

    String getRelativePath(String parentPath);

}
