/*
 * Identifies one group by its key values, keeping the common one-value case in its own field and
 * otherwise holding an array in key order. equals and hashCode compare only the key values, so
 * instances work as hash-map keys. Each key also carries a lazily created store of variables,
 * which plays no part in equality. Paths, aliases and variables are resolved to a key value by
 * text match.
 */
package org.talend.maplang.mql.datum.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GroupKey {

    private GroupKeyValue groupKeyValue;

    private GroupKeyValue[] groupKeyValues;

    private Map<String, Object> store;

    /**
     * Exactly one value fills groupKeyValue; any other count, including zero, fills the array, so
     * an empty key reports hasSingleValue false.
     */
    public GroupKey(GroupKeyValue... groupKeyValues) {
        if (groupKeyValues.length == 1) {
            this.groupKeyValue = groupKeyValues[0];
        } else {
            this.groupKeyValues = groupKeyValues;
        }
    }

    public boolean hasSingleValue() {
        return groupKeyValue != null;
    }

    public GroupKeyValue getSingleGroupKeyValue() {
        return groupKeyValue;
    }

    /**
     * This method and getSingleAlias require hasSingleValue to be true; otherwise groupKeyValue is
     * null.
     */
    public Object getSingleValue() {
        return groupKeyValue.getValue();
    }

    /**
     * @return the values of the keys, in the order of the keys
     */
    public GroupKeyValue[] getGroupKeyValues() {
        // The one-value case gets a fresh array, but a multi-value key returns its own array, and
        // changing that array changes the key's equality and hash.
        return groupKeyValue != null ? new GroupKeyValue[] { groupKeyValue } : groupKeyValues;
    }

    public String getSingleAlias() {
        return groupKeyValue.getAlias();
    }

    protected boolean hasValue(GroupKeyValue groupKeyValue, String path) {
        // A key value matches when its path, alias or variable equals the text, tried in that
        // order; absent parts are skipped.
        return (groupKeyValue.hasPath() && groupKeyValue.getPath().equals(path))
                || (groupKeyValue.hasAlias() && groupKeyValue.getAlias().equals(path))
                || (groupKeyValue.hasVariable() && groupKeyValue.getVariable().equals(path));
    }

    public GroupKeyValue getGroupKeyValue(String path) {
        if (this.groupKeyValue != null) {
            return hasValue(this.groupKeyValue, path) ? this.groupKeyValue : null;
        }
        // The first matching value in key order wins when several match.
        for (GroupKeyValue groupKeyValue : groupKeyValues) {
            if (hasValue(groupKeyValue, path)) {
                return groupKeyValue;
            }
        }
        return null;
    }

    public void storeValue(String key, Object value) {
        if (store == null) {
            store = new HashMap<>();
        }
        store.put(key, value);
    }

    public boolean isStoredVariable(String variable) {
        // Only a "$name" with no dot counts, e.g. a stored "$total" gives true, but "$total.x"
        // gives false even if stored under that key.
        if (variable.startsWith("$") && variable.indexOf(".") < 0) {
            return hasStoredValue(variable);
        }
        return false;
    }

    public Object getStoredValue(String key) {
        // null is returned both for an absent key and for a stored null; hasStoredValue tells them
        // apart.
        return store == null ? null : store.get(key);
    }

    public boolean hasStoredValue(String key) {
        return store == null ? false : store.containsKey(key);
    }

    @Override
    public int hashCode() {
        // The store is left out of the hash, so storing values does not move a key already placed
        // in a hash map.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((groupKeyValue == null) ? 0 : groupKeyValue.hashCode());
        result = prime * result + Arrays.hashCode(groupKeyValues);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GroupKey other = (GroupKey) obj;
        if (groupKeyValue == null) {
            if (other.groupKeyValue != null)
                return false;
        } else if (!groupKeyValue.equals(other.groupKeyValue))
            return false;
        if (!Arrays.equals(groupKeyValues, other.groupKeyValues))
            return false;
        return true;
    }
}
