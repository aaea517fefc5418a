/*
 * Tells a generic value-against-schema matcher how to read Avro runtime values: records are
 * GenericRecord, arrays are GenericArray, maps are java.util.Map, and everything else counts as a
 * primitive. The inherited matching logic calls these hooks to walk nested structures and to score
 * primitives as exact, weak or no match. Avro logical types travel as their underlying physical
 * values: date as an int, timestamps as a long, time as an int or long, and decimal as bytes. A
 * matching date, time, datetime or decimal therefore only scores a weak match, because the same
 * value could just as well be a plain number or plain bytes.
 */
package org.talend.maplang.mql.datum.avro;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.Utf8;
import org.talend.maplang.mql.datum.impl.MatchingResult;
import org.talend.maplang.mql.datum.impl.ValueSchemaChoiceResolver;
import org.talend.maplang.mql.datum.impl.ValueSchemaMatcher;

public class AvroMatcher extends ValueSchemaMatcher {

    @Override
    protected boolean isRecord(Object value) {
        return value instanceof GenericRecord;
    }

    @Override
    protected Set<String> getRecordFields(Object record) {
        GenericRecord genRec = (GenericRecord) record;
        // Field names come from the record's schema rather than from the values it holds.
        return genRec.getSchema().getFields().stream().map(f -> f.name()).collect(Collectors.toSet());
    }

    @Override
    protected boolean hasField(Object record, String fieldName) {
        // This is a schema check, so it returns true for a declared field even when the field's
        // value is null.
        return ((GenericRecord) record).getSchema().getField(fieldName) != null;
    }

    @Override
    protected Object getRecordFieldValue(Object record, String fieldName) {
        return ((GenericRecord) record).get(fieldName);
    }

    @Override
    protected boolean isArray(Object value) {
        return value instanceof GenericArray;
    }

    @Override
    protected int getArraySize(Object array) {
        return ((GenericArray<?>) array).size();
    }

    @Override
    protected Object getArrayItem(Object array, int index) {
        return ((GenericArray<?>) array).get(index);
    }

    @Override
    protected boolean isMap(Object value) {
        return value instanceof Map;
    }

    @Override
    protected List<String> getMapKeys(Object value, int limit) {
        // Keys are mapped to String before the limit is applied, so the result holds the first
        // limit keys in the map's own iteration order.
        return ((Map<?, ?>) value).keySet().stream().map(new Function<Object, String>() {

            @Override
            public String apply(Object key) {
                // Avro readers often produce Utf8 keys, which are turned into Strings here; any
                // other key is cast to String.
                return key instanceof Utf8 ? ((Utf8) key).toString() : (String) key;
            }
        }).limit(limit).collect(Collectors.toList());
    }

    @Override
    protected Object getMapValue(Object value, String key) {
        Map<?, ?> map = (Map<?, ?>) value;
        // A String key is looked up first and then a Utf8 wrapper, because Utf8 and String are not
        // equal to each other. For a map decoded with key Utf8("id"), a lookup of "id" misses on
        // the first check and hits on the second.
        if (map.containsKey(key)) {
            return map.get(key);
        }
        Utf8 utf8Key = new Utf8(key);
        if (map.containsKey(utf8Key)) {
            return map.get(utf8Key);
        }
        // Null is returned both for an absent key and for a key that is stored with a null value.
        return null;
    }

    @Override
    protected ValueSchemaChoiceResolver createChoiceResolver() {
        // The resolver receives a new AvroMatcher, so nested choices are scored with these same
        // Avro rules.
        return new ValueSchemaChoiceResolver(new AvroMatcher());
    }

    @Override
    protected boolean isPrimitive(Object value) {
        // Null, and any value that is not a record, an array or a map, counts as primitive.
        return !(value instanceof GenericRecord) && !(value instanceof GenericArray) && !(value instanceof Map);
    }

    @Override
    protected MatchingResult matchesBoolean(Object value) {
        return Boolean.class.isInstance(value) ? MatchingResult.EXACT_MATCH : MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesDate(Object value) {
        return Integer.class.isInstance(value) ? MatchingResult.WEAK_MATCH : MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesDateTime(Object value) {
        return Long.class.isInstance(value) ? MatchingResult.WEAK_MATCH : MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesTime(Object value) {
        return Integer.class.isInstance(value) || Long.class.isInstance(value) ? MatchingResult.WEAK_MATCH
                : MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesDecimal(Object value) {
        // Bytes only weakly match a decimal but exactly match the bytes type in matchesBytes, so a
        // plain bytes schema scores higher for the same buffer.
        return ByteBuffer.class.isInstance(value) ? MatchingResult.WEAK_MATCH : MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesDouble(Object value) {
        return Double.class.isInstance(value) ? MatchingResult.EXACT_MATCH : MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesFloat(Object value) {
        return Float.class.isInstance(value) ? MatchingResult.EXACT_MATCH : MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesInteger(Object value) {
        return Integer.class.isInstance(value) ? MatchingResult.EXACT_MATCH : MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesLong(Object value) {
        return Long.class.isInstance(value) ? MatchingResult.EXACT_MATCH : MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesString(Object value) {
        // Avro strings may appear either as java.lang.String or as Utf8, and both match exactly.
        return String.class.isInstance(value) || Utf8.class.isInstance(value) ? MatchingResult.EXACT_MATCH
                : MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesBytes(Object value) {
        return ByteBuffer.class.isInstance(value) ? MatchingResult.EXACT_MATCH : MatchingResult.NO_MATCH;
    }

}
