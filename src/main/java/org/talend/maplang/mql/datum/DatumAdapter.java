package org.talend.maplang.mql.datum;

import java.util.List;
import java.util.Objects;

import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;

/**
 * Implemented to adapt a 'domain' object to be considered as a datum object.
 */
public interface DatumAdapter {

    /**
     * Returns <code>true</code> if the object has a schema
     *
     * @param value the object to test
     */
    public boolean hasSchema(Object value);

    /**
     * Returns the schema of the object if present (otherwise <code>null</code> is returned).
     *
     * @param value the object to test
     * @param schemaClass the class of the schema
     * @return the schema
     */
    public <S> S getSchema(Object value, Class<S> schemaClass);

    /**
     * Returns <code>true</code> if the object has a MQL schema
     *
     * @param value the object to test
     */
    public boolean hasMqlSchema(Object value);

    /**
     * Returns the schema or <code>null</code> if no schema is present
     *
     * @param value the object to test
     */
    public MqlSchema getMqlSchema(Object value);

    /**
     * Compares two values for the purpose of this adapter.
     *
     * @param value1 the first value
     * @param value2 the second value
     *
     * @return <code>true</code> if the two values are considered equal
     */
    public default boolean areEqual(Object value1, Object value2) {
        // Passes null schemas, so the result depends on the values alone unless an implementation
        // overrides the four-argument form.
        return areEqual(value1, null, value2, null);
    }

    /**
     * Compares two values for the purpose of this adapter.
     *
     * @param value1 the first value
     * @param schema1 the schema of the first value (can be <code>null</code>)
     * @param value2 the second value
     * @param schema2 the schema of the second value (can be <code>null</code>)
     *
     * @return <code>true</code> if the two values are considered equal
     */
    public default boolean areEqual(Object value1, MqlSchema schema1, Object value2, MqlSchema schema2) {
        // The default ignores both schemas. Two nulls compare equal, and a null never equals a
        // non-null value.
        return Objects.equals(value1, value2);
    }

    /**
     * Resolve the possible choices based on the specified schema and value.
     *
     * @param choiceSchema
     * @param value
     * @return Index of matched alternative or -1 if none available
     */
    public int resolveChoice(ChoiceMqlSchema choiceSchema, Object value);

    /**
     * Gets the value matching the chosen alternative of the specified schema
     *
     * @param alternativeSchema
     * @param alternativeIndex index of alternative
     * @param value
     *
     * @return matched alternative value
     */
    public Object getMatchedAlternativeValue(ChoiceMqlSchema alternativeSchema, int alternativeIndex, Object value);

    /**
     * Returns <code>true</code> if the object is a record
     *
     * @param value the object to test
     */
    public boolean isRecord(Object value);

    /**
     * Returns the value of a record field
     *
     * @param record the record
     * @param name the name of the field
     *
     * @return <code>null</code> if the record has no such field
     *
     * @throws MqlDatumException if the object is not a record
     */
    @Deprecated
    public Object getRecordFieldValue(Object record, String name) throws MqlDatumException;

    /**
     * Returns the value of a record field
     *
     * @param record the record
     * @param fieldName the name of the field
     * @param fastIndexes when fast path is enabled, the indexes
     *
     * @return <code>null</code> if the record has no such field
     *
     * @throws MqlDatumException if the object is not a record
     */
    public default Object getRecordFieldValue(Object record, String fieldName, FastIndexes fastIndexes) throws MqlDatumException {
        // default implementation deactivate cache
        if (fastIndexes != null) {
            // The default lookup records no indexes, so the fast path is marked stopped instead of
            // being left with an incomplete index list. Adapters that fill the indexes override
            // this method.
            fastIndexes.setStopped(true);
        }
        // Falls back to the deprecated two-argument lookup. A null fastIndexes takes the same
        // route without any flag being changed.
        return getRecordFieldValue(record, fieldName);
    }

    /**
     * Returns <code>true</code> if the object is an array
     *
     * @param value the object to test
     */
    public boolean isArray(Object value);

    /**
     * Returns <code>true</code> if the object is an empty array
     *
     * @param value the object to test
     */
    public boolean isEmptyArray(Object value);

    /**
     * Returns the size of an array
     *
     * @param array the object to handle
     *
     * @return the size of the array
     */
    public int getArraySize(Object array);

    /**
     * Returns the input array (as a list)
     *
     * @param array the object to handle
     *
     * @return the list of items of the array
     */
    public List<?> getArrayAsList(Object array) throws MqlDatumException;

    /**
     * Returns <code>true</code> if the object is a map
     *
     * @param value the object to test
     */
    public boolean isMap(Object value);

    /**
     * Returns <code>true</code> if the object is neither a record, nor an array, nor a map.
     *
     * @param value the object to test
     */
    public default boolean isPrimitive(Object value) {
        // Derived from the three predicates, so any value the adapter classifies as none of
        // record, array or map counts as primitive. How null answers depends on those predicates.
        return !isRecord(value) && !isArray(value) && !isMap(value);
    }

    /**
     * Returns the map entries.
     *
     * @param map the map
     * @param mqlSchema the schema of the map
     *
     * @return the map entries if it's a map (or <code>null</code> if the object is not relevant)
     */
    public Object getMapEntries(Object map, ArrayMqlSchema mqlSchema);

    /**
     * Returns the map value for the specified key.
     *
     * @param value the map
     * @param key the key to seek in the map
     *
     * @return the value if the map contains an entry with the specified key, otherwise <code>null</code>
     * @throws MqlDatumException if the object is not a map
     */
    public Object getMapValue(Object value, String key) throws MqlDatumException;

    /**
     * Adapts the value from domain to MQL
     *
     * @param value the value to adapt
     * @param mqlSchema the schema of the value
     *
     * @return the adapted value if relevant (otherwise <code>null</code>)
     *
     * @throws MqlDatumException in case of strict mode and if a mismatch occurs between the value and its schema
     */
    public default Object adaptToMql(Object value, MqlSchema mqlSchema) throws MqlDatumException {
        // Non-strict shortcut: a mismatch between value and schema does not raise an exception
        // through this overload.
        return adaptToMql(value, mqlSchema, false);
    }

    /**
     * Adapts the value from domain to MQL
     *
     * @param value the value to adapt
     * @param mqlSchema the schema of the value
     * @param strict strict mode
     *
     * @return the adapted value if relevant (otherwise <code>null</code>)
     *
     * @throws MqlDatumException in case of strict mode and if a mismatch occurs between the value and its schema
     */
    public Object adaptToMql(Object value, MqlSchema mqlSchema, boolean strict) throws MqlDatumException;

    /**
     * Adapts the value from MQL to domain
     *
     * @param value the value to adapt
     * @param mqlSchema the schema of the value
     *
     * @return the adapted value if relevant (otherwise <code>null</code>)
     *
     * @throws MqlDatumException in case of strict mode and if a mismatch occurs between the value and its schema
     */
    public default Object adaptFromMql(Object value, MqlSchema mqlSchema) throws MqlDatumException {
        // Same non-strict shortcut for the MQL-to-domain direction.
        return adaptFromMql(value, mqlSchema, false);
    }

    /**
     * Adapts the value from MQL to domain
     *
     * @param value the value to adapt
     * @param mqlSchema the schema of the value
     * @param strict strict mode
     *
     * @return the adapted value if relevant (otherwise <code>null</code>)
     *
     * @throws MqlDatumException in case of strict mode and if a mismatch occurs between the value and its schema
     */
    public Object adaptFromMql(Object value, MqlSchema mqlSchema, boolean strict) throws MqlDatumException;

    /**
     * Indicates that fast path can works on choice value
     */
    public default boolean isFastPathSupportChoice() {
        // Fast path over choice values stays off unless an adapter overrides this.
        return false;
    }

    /**
     * Gets value for fast path using a list of indexes
     *
     * @param datum the datum
     * @param fastIndexes indexes array
     * @return value or {@link FastPath#ERROR} if no value
     */
    public default Object getValue(Object datum, FastIndexes fastIndexes) {
        // Returns the identity sentinel, so this default never yields a fast-path value. Test the
        // result with FastPath.isError, not equals.
        return FastPath.ERROR;
    }

    /**
     * Sets a value in an array.
     *
     * @param array the array
     * @param index the index
     * @param item the value
     * @param createNewArray indicates if a new array must be created
     *
     * @return the array with value set at specified index
     */
    public default Object setArrayItem(Object array, int index, Object item, boolean createNewArray) {
        // Adapters that do not override this reject array writes, so callers writing items must
        // expect UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * Sets a entry in a map.
     *
     * @param map the map
     * @param key the key of the entry
     * @param value the value of the entry
     * @param createNewMap indicates if a new map must be created
     *
     * @return the map with value set at specified key
     */
    public default Object setMapEntry(Object map, String key, Object value, boolean createNewMap) {
        // As with setArrayItem, map writes are unsupported unless overridden.
        throw new UnsupportedOperationException();
    }

    /**
     * Returns <code>true</code> if the specified record datum has fields.
     *
     * @param record the record
     * @return <code>true</code> if the specified record datum has fields.
     */
    public default boolean hasFields(Object record) {
        // The default reports fields even for a record that has none. Adapters that can detect
        // empty records override this.
        return true;
    }
}
