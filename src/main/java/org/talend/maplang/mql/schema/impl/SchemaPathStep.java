package org.talend.maplang.mql.schema.impl;

/**
 * One step of a schema full path: an input name, a record field (with the escaped form of its
 * original name, if any), a choice alternative ("@0") or the "entry" step of a map.
 */
public class SchemaPathStep {

    private String name;

    private String escapedName;

    private boolean field;

    public SchemaPathStep(String name) {
        this(name, null);
    }

    public SchemaPathStep(String name, String escapedName) {
        this(name, escapedName, true);
    }

    /**
     * @param field false for the steps that are not names taken from the data (the "entry" step of
     *        a map), which match their name only
     */
    public SchemaPathStep(String name, String escapedName, boolean field) {
        this.name = name;
        this.escapedName = escapedName;
        this.field = field;
    }

    public String getName() {
        return name;
    }

    /**
     * A path segment matches the step's name or, for a field with an original name, its escaped
     * form.
     */
    public boolean matches(String segment) {
        return name.equals(segment) || (field && escapedName != null && escapedName.equals(segment));
    }

    @Override
    public String toString() {
        return name;
    }
}
