package org.talend.maplang.mql.datum.impl;

import java.util.Objects;

/**
 * The value of one key of a group by, with the names a path may use to read it: the key path (if
 * the key expression is a single path), its variable (if it is a single variable) or its alias.
 */
public class GroupKeyValue {

    private Object value;

    private String path;

    private String variable;

    private String alias;

    public GroupKeyValue(Object value, String path, String variable, String alias) {
        this.value = value;
        this.path = path;
        this.variable = variable;
        this.alias = alias;
    }

    public Object getValue() {
        return value;
    }

    public boolean hasPath() {
        return path != null;
    }

    public String getPath() {
        return path;
    }

    public boolean hasVariable() {
        return variable != null;
    }

    public String getVariable() {
        return variable;
    }

    public boolean hasAlias() {
        return alias != null;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Only the value counts: two items are in the same group when their key values are equal.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(value, ((GroupKeyValue) obj).value);
    }
}
